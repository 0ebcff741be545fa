/*
 * Builds shell command strings and runs them through the root shell, passing every path through
 * quote so that spaces and quotes reach the command as one word. fileExists, readFile and
 * writeFile run their command at once; chmodCommand and ddCommand only return text for a caller to
 * run.
 */
package com.welnelin.flashify.core;

import java.io.File;
import java.util.List;

/**
 * File access through the root shell, for places the app itself may not read or write.
 */
public class ShellFiles {

    static String quote(String value) {
        // The single quote is closed, an escaped quote is added, and quoting reopens: it's becomes
        // 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static boolean fileExists(File file) {
        List<String> lines = ShellRunner.getInstance().runCommand(
                "[ -e " + quote(file.getAbsolutePath()) + " ] && echo exists");
        return lines != null && lines.contains("exists");
    }

    public static List<String> readFile(File file) {
        return ShellRunner.getInstance().runCommand("cat " + quote(file.getAbsolutePath()));
    }

    /** Writes each item's text (a queue item's "command argument") as one line. */
    public static void writeFile(File file, List<?> lines) {
        // With no lines, ":" does nothing and the redirection alone empties the file. printf
        // repeats '%s\n' for each argument, so each item becomes one line.
        StringBuilder command = new StringBuilder(lines.isEmpty() ? ":" : "printf '%s\\n'");
        for (Object line : lines) {
            command.append(' ').append(quote(String.valueOf(line)));
        }
        ShellCommand.runCommand(command + " > " + quote(file.getAbsolutePath()));
    }

    public static String chmodCommand(String mode, String path) {
        return "chmod " + mode + " " + quote(path);
    }

    /**
     * Copies from in, starting inOffset bytes into it, to out, starting outOffset bytes into it,
     * without cutting out short: all of in when count is 0, else count bytes rounded up to whole
     * blocks (as large as the offsets allow, up to 1 MiB, so big images copy fast).
     */
    public static String ddCommand(String in, String out, int count, int outOffset, int inOffset) {
        int block = 1 << 20;
        // The block is halved until it divides both offsets: outOffset 512 with inOffset 0 gives
        // bs=512 and seek=1, while two zero offsets keep 1 MiB.
        while (block > 1 && (outOffset % block != 0 || inOffset % block != 0)) {
            block /= 2;
        }
        // Example: count 3000000 with a 1 MiB block gives count=3. The long cast keeps count +
        // block - 1 from overflowing when count is near Integer.MAX_VALUE.
        return "dd if=" + quote(in) + " of=" + quote(out) + " bs=" + block
                + (count > 0 ? " count=" + ((count + (long) block - 1) / block) : "")
                + (outOffset > 0 ? " seek=" + outOffset / block : "")
                + (inOffset > 0 ? " skip=" + inOffset / block : "")
                + " conv=notrunc";
    }

    /**
     * The path root sees for a file the app sees on the emulated SD card.
     */
    public static String resolveSdcardPath(String path) {
        String emulated = "/storage/emulated/";
        // Only a path under /storage/emulated/ that the root shell cannot see is rewritten, e.g.
        // /storage/emulated/0/x.img becomes /data/media/0/x.img.
        if (path.startsWith(emulated) && !fileExists(new File(path))) {
            return "/data/media/" + path.substring(emulated.length());
        }
        return path;
    }
}
