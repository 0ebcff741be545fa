/*
 * Stand-in for the root shell library on the rooted phone. Commands run for real with sh on this
 * machine, which plays the phone: partitions are plain files, /cache/recovery a folder. A reboot in
 * any form is recorded, never run: the shell gets a reboot function (and the commands that reboot
 * a phone are shadowed the same way) that appends its arguments to the file the system property
 * device.reboots names, default java.io.tmpdir/device-reboots. Each call runs to its end before
 * the listener hears of it.
 */
package b.a.a;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class f {

    public static File rebootLog() {
        return new File(System.getProperty("device.reboots",
                new File(System.getProperty("java.io.tmpdir"), "device-reboots").getPath()));
    }

    /** The reboots asked for so far, each as "reboot" followed by its arguments. */
    public static List<String> reboots() {
        try {
            return rebootLog().exists() ? FileUtils.readLines(rebootLog(), StandardCharsets.UTF_8)
                    : new ArrayList<String>();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void a(String[] commands, int code, h listener) {
        int[] exit = new int[1];
        List<String> output = run(exit, commands);
        if (listener != null) {
            listener.a(code, exit[0], output);
        }
    }

    static List<String> run(String... commands) {
        return run(new int[1], commands);
    }

    private static List<String> run(int[] exit, String... commands) {
        String log = "'" + rebootLog().getAbsolutePath().replace("'", "'\\''") + "'";
        StringBuilder script = new StringBuilder()
                .append("reboot() { echo \"reboot $*\" | sed 's/ *$//' >> ").append(log).append("; }\n")
                .append("halt() { reboot; }\npoweroff() { reboot; }\nshutdown() { reboot; }\n")
                .append("exec 2>&1\n");
        for (String command : commands) {
            script.append(command).append('\n');
        }
        try {
            Process process = new ProcessBuilder("sh").redirectErrorStream(true).start();
            try (OutputStream in = process.getOutputStream()) {
                in.write(script.toString().getBytes(StandardCharsets.UTF_8));
            }
            List<String> lines;
            try (InputStream out = process.getInputStream()) {
                lines = IOUtils.readLines(out, StandardCharsets.UTF_8);
            }
            exit[0] = process.waitFor();
            return lines;
        } catch (IOException | InterruptedException e) {
            exit[0] = -1;
            return new ArrayList<>(Arrays.asList(e.toString()));
        }
    }
}
