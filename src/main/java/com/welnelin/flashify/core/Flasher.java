/*
 * Flashes files as root. findPartition asks the shell for the first by-name link that matches a
 * label. flashFile and flashBackup build a g from the message, do the work on App.executor, then
 * dismiss it and call back on the UI thread. Images are written straight to the partition with dd,
 * while zips get a recovery command file and the rebootToRecovery flag, which reboot later reads
 * and clears. The static cancelled flag is reset by each flashFile and only stops that call's
 * callback: the write still happens and the g is still dismissed.
 */
package com.welnelin.flashify.core;

import android.app.Activity;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.h;
import com.welnelin.flashify.App;
import com.welnelin.flashify.FlashQueueActivity;
import com.welnelin.flashify.backup.AbstractBackupper;
import com.welnelin.flashify.copy.UpdateCommandsTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the boot and recovery partitions, writes images to them through the root shell, leaves
 * zips for recovery to install, and reboots.
 */
public class Flasher {

    public interface FlashCallback {
        void flashFinished(String text);
    }

    /** Where Android devices link their partitions by name. */
    private static final String[] BY_NAME_DIRS = {"/dev/block/bootdevice/by-name",
            "/dev/block/platform/*/by-name", "/dev/block/platform/*/*/by-name", "/dev/block/by-name"};

    /** CWM reads the commands it runs at its next start from this file. */
    static final File CWM_COMMAND_FILE = new File("/cache/recovery/extendedcommand");

    /**
     * Written by cancel and by flashFile and read when the result is posted; volatile makes a
     * write from any thread visible there.
     */
    private static volatile boolean cancelled;

    /**
     * The partition with this label ("boot" or "recovery"), or null when the device has none.
     */
    public static PartitionLocation findPartition(String label) {
        // A path known from DeviceInfo wins, but only for boot; a bare name such as "x" becomes
        // "/dev/block/x".
        if ("boot".equals(label) && DeviceInfo.getPartitionPath() != null) {
            String known = DeviceInfo.getPartitionPath();
            return new PartitionLocation(known.startsWith("/") ? known : "/dev/block/" + known, 0, 0);
        }
        StringBuilder command = new StringBuilder("for f in");
        for (String dir : BY_NAME_DIRS) {
            // Each label is tried as given and in upper case, quoted for the shell, so for "boot"
            // the loop checks .../boot and then .../BOOT in each directory in turn.
            command.append(' ').append(dir).append('/').append(ShellFiles.quote(label))
                    .append(' ').append(dir).append('/').append(ShellFiles.quote(label.toUpperCase(Locale.US)));
        }
        // The first path that exists is echoed and the loop stops, so the order of BY_NAME_DIRS
        // decides which match wins. A * pattern that matches nothing stays literal and fails the
        // -e test.
        command.append("; do if [ -e \"$f\" ]; then echo \"$f\"; break; fi; done");
        List<String> lines = ShellRunner.getInstance().runCommand(command.toString());
        if (lines == null || lines.isEmpty() || lines.get(0).trim().isEmpty()) {
            return null;
        }
        return new PartitionLocation(lines.get(0).trim(), 0, 0);
    }

    public static boolean isPartitionAvailable(String type) {
        return findPartition(type) != null;
    }

    public static PartitionLocation findRecoveryPartition() {
        return findPartition("recovery");
    }

    /** "boot", "recovery" or "zip" when the file name tells, else null. */
    public static String detectFileType(String name) {
        if (name == null) {
            return null;
        }
        String lower = name.toLowerCase(Locale.US);
        // This is checked before the image suffixes, so any .zip counts as a zip whatever else its
        // name says.
        if (lower.endsWith(".zip")) {
            return "zip";
        }
        if (!lower.endsWith(".img") && !lower.endsWith(".lok")) {
            return null;
        }
        // Recovery words are tested before boot words, so "twrp-boot.img" counts as a recovery. An
        // .img or .lok file with neither kind of word gives null.
        if (lower.contains("recovery") || lower.contains("twrp") || lower.contains("cwm")
                || lower.contains("philz")) {
            return "recovery";
        }
        if (lower.contains("boot") || lower.contains("kernel")) {
            return "boot";
        }
        return null;
    }

    /**
     * Writes a boot or recovery image to its partition; a zip is left, with the chosen wipes, for
     * recovery to run at the next reboot (bootMode "twrp": the flash queue's script, else CWM's
     * command file). The callback hears the output and the error text, null on success.
     */
    public static void flashFile(final Activity activity, String message, final ResultCallback callback,
            final FlashItem item, final boolean wipeCache, final boolean wipeDalvik,
            final boolean wipeData, String bootMode) {
        cancelled = false;
        final String mode = bootMode == null ? "cwm" : bootMode;
        final g dialog = new h(activity).b(message).a(true, 0).a(false).c();
        App.executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<String> lines = new ArrayList<>();
                // Zip items never touch a partition here; every other type goes to flashImage,
                // which looks up the partition named by the type.
                final String error = "zip".equals(item.type)
                        ? leaveZip(item, wipeCache, wipeDalvik, wipeData, mode, lines)
                        : flashImage(item, lines);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (!cancelled) {
                            callback.onResult(lines, error);
                        }
                    }
                });
            }
        });
    }

    private static String flashImage(FlashItem item, List<String> lines) {
        // item.type is used as the partition label, so a "recovery" item looks for .../recovery or
        // .../RECOVERY.
        PartitionLocation partition = findPartition(item.type);
        if (partition == null) {
            return "Your " + item.type + " partition couldn't be found.";
        }
        // The builds in KnownBuilds have locked bootloaders that start only loki-patched images.
        if (KnownBuilds.isKnownBuild() && !BootImage.isLokiImage(item.filePath)) {
            return "This build's bootloader is locked: only loki images (.lok) can be flashed on it.";
        }
        CommandLog.log("Flashing " + item.filePath + " to " + partition.path);
        // findPartition always gives an offset of 0, so ddCommand keeps the full 1 MiB block, adds
        // no seek and writes the whole file from the partition's start.
        String error = ShellCommand.runCommand(
                ShellFiles.ddCommand(item.filePath, partition.path, 0, partition.offset, 0));
        if (error != null) {
            return "Something went wrong flashing the image. Please send me the log file.\n" + error;
        }
        lines.add("Flashed " + item.fileName + " to " + partition.path);
        return null;
    }

    private static String leaveZip(FlashItem item, boolean wipeCache, boolean wipeDalvik,
            boolean wipeData, String mode, List<String> lines) {
        new UpdateCommandsTask(null, null, false).ensureScriptFile();
        File commandFile;
        List<String> commands = new ArrayList<>();
        if ("twrp".equals(mode)) {
            commandFile = FlashQueueActivity.recoveryScriptFile;
            // Commands already queued in the script are kept, blank lines are dropped, and the new
            // wipes and install are appended after them.
            List<String> queued = ShellFiles.readFile(commandFile);
            if (queued != null) {
                for (String line : queued) {
                    if (!line.trim().isEmpty()) {
                        commands.add(line);
                    }
                }
            }
            // Example: wipeCache and wipeDalvik with /sdcard/r.zip append "wipe cache", "wipe
            // dalvik", "install /sdcard/r.zip"; the wipes always come before the install.
            if (wipeData) commands.add("wipe data");
            if (wipeCache) commands.add("wipe cache");
            if (wipeDalvik) commands.add("wipe dalvik");
            commands.add("install " + item.filePath);
        } else {
            commandFile = CWM_COMMAND_FILE;
            if (wipeData) commands.add("format(\"/data\");");
            if (wipeCache) commands.add("format(\"/cache\");");
            if (wipeDalvik) commands.add("__system(\"rm -rf /data/dalvik-cache\");");
            commands.add("install_zip(\"" + item.filePath + "\");");
        }
        ShellFiles.writeFile(commandFile, commands);
        // The error text from writeFile is not passed on; success is judged only by the file
        // existing afterwards.
        if (!ShellFiles.fileExists(commandFile)) {
            return "The recovery commands couldn't be written. Please send me the log file.";
        }
        lines.addAll(commands);
        // Nothing reboots here: the flag waits for Flasher.reboot, which sends the device to
        // recovery and resets the flag.
        ShellCommand.rebootToRecovery = true;
        return null;
    }

    /** Reboots, into recovery when ShellCommand.rebootToRecovery is set. */
    public static void reboot() {
        String command = ShellCommand.rebootToRecovery ? "reboot recovery" : "reboot";
        ShellCommand.rebootToRecovery = false;
        ShellCommand.runCommand(command);
    }

    /** The running flash's result is not reported. */
    public static void cancel() {
        cancelled = true;
    }

    /**
     * Writes the backup image (path, or the SD card backup of that name) back to the label's
     * partition; the callback hears the outcome text on the UI thread.
     */
    public static void flashBackup(final String label, final String path, final Activity activity,
            final FlashCallback callback) {
        // A relative path is resolved by the backupper's getBackupFile for this label; an absolute
        // path is used as given.
        final File image = new File(path).isAbsolute() ? new File(path)
                : AbstractBackupper.getInstance(activity, 2).getBackupFile(label, path);
        final g dialog = new h(activity).b("Restoring " + label + "...").a(true, 0).a(false).c();
        App.executor.execute(new Runnable() {
            @Override
            public void run() {
                PartitionLocation partition = findPartition(label);
                String error;
                if (partition == null) {
                    error = "Error: your " + label + " partition couldn't be found.";
                } else {
                    error = ShellCommand.runCommand(ShellFiles.ddCommand(
                            image.getAbsolutePath(), partition.path, 0, partition.offset, 0));
                }
                // When the partition is missing, error is already set, so the success branch that
                // reads partition.path never runs with a null partition.
                final String text = error != null ? "Error restoring " + image.getName() + ":\n" + error
                        : "Restored " + image.getName() + " to " + partition.path;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        callback.flashFinished(text);
                    }
                });
            }
        });
    }

    /** Whether a flash or restore outcome text tells of a failure. */
    public static boolean containsError(String text) {
        if (text == null) {
            return false;
        }
        // The match ignores case. For example, "Error restoring boot.img" and "Your boot partition
        // couldn't be found." both count, while "Restored boot.img to ..." does not, unless the
        // file name or path contains one of the words.
        String lower = text.toLowerCase(Locale.US);
        return lower.contains("error") || lower.contains("fail") || lower.contains("couldn't")
                || lower.contains("not found") || lower.contains("no such file")
                || lower.contains("denied") || lower.contains("not available")
                || lower.contains("something went wrong");
    }
}
