/*
 * Stand-in for the root tools library on the rooted phone: mount modes read from /proc/mounts;
 * a remount is recorded in remounts, never run on this machine.
 */
package com.d.a;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;

public class a_2 {

    public static final List<String> remounts = new CopyOnWriteArrayList<>();

    /** "ro" or "rw": the options of the longest mount point that holds path. */
    public static String e(String path) throws IOException {
        String mode = null;
        int best = -1;
        for (String line : FileUtils.readLines(new File("/proc/mounts"), StandardCharsets.UTF_8)) {
            String[] fields = line.split(" ");
            if (fields.length < 4) {
                continue;
            }
            String point = fields[1];
            boolean holds = path.equals(point) || "/".equals(point)
                    || path.startsWith(point.endsWith("/") ? point : point + "/");
            if (holds && point.length() > best) {
                best = point.length();
                mode = fields[3].split(",")[0];
            }
        }
        return mode;
    }

    public static boolean a(String path, String mode) {
        remounts.add(path + " " + mode);
        return true;
    }
}
