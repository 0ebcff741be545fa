/*
 * Shared helpers for the Robolectric tests: they write and read partition files under BY_NAME,
 * reset the device state every test starts from, build boot image bytes, and poll the main looper
 * until a condition holds or a new dialog appears. waitFor underlies nextDialog, and click idles
 * the looper so a button's effects are in place before the next wait.
 */
package com.welnelin.flashify;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The device stand-in's partitions (plain files under /dev/block/bootdevice/by-name), waiting for
 * background work, and the shown dialogs.
 */
public final class TestUtil {

    /**
     * Partition files live here by label; resetDevice deletes the folder and partition() recreates
     * it when needed.
     */
    public static final File BY_NAME = new File("/dev/block/bootdevice/by-name");
    /**
     * Where a copied zip lands; resetDevice leaves this folder existing but empty.
     */
    public static final File RECOVERY_DIR = new File("/cache/recovery");

    private TestUtil() {
    }

    /** Makes the partition file with this content. */
    public static File partition(String label, byte[] content) throws IOException {
        File file = new File(BY_NAME, label);
        // Overwrites any earlier content and creates the parent folders if needed.
        FileUtils.writeByteArrayToFile(file, content);
        return file;
    }

    public static byte[] readPartition(String label) throws IOException {
        return FileUtils.readFileToByteArray(new File(BY_NAME, label));
    }

    /** A fresh device: no partitions, an empty /cache/recovery, no reboots. */
    public static void resetDevice() throws Exception {
        FileUtils.deleteDirectory(BY_NAME);
        FileUtils.deleteDirectory(RECOVERY_DIR);
        RECOVERY_DIR.mkdirs();
        FileUtils.deleteQuietly(b.a.a.f.rebootLog());
        // Clears the flag one test sets, so later tests start without it.
        b.a.a.i.denied = false;
        // The day's flash count, kept on the SD card.
        java.lang.reflect.Field counter = com.welnelin.flashify.core.DailyCounter.class.getDeclaredField("counterFile");
        counter.setAccessible(true);
        // deleteQuietly ignores a missing file, so a day with no count yet resets without error.
        FileUtils.deleteQuietly((File) counter.get(null));
    }

    public static List<String> reboots() {
        return b.a.a.f.reboots();
    }

    /** An image with a boot image header ("ANDROID!", sizes, 2048-byte pages) and random bytes. */
    public static byte[] bootImage(int size) {
        byte[] image = new byte[size];
        // Seeded with the size, so equal sizes give identical bytes on every run.
        new Random(size).nextBytes(image);
        // The fields are written as native-order ints right after the 8-byte magic; for a
        // 4096-byte image the first is 2048 and the third 1024.
        ByteBuffer header = ByteBuffer.wrap(image).order(ByteOrder.nativeOrder());
        header.put("ANDROID!".getBytes());
        header.putInt(size / 2).putInt(0x10008000).putInt(size / 4).putInt(0x11000000)
                .putInt(0).putInt(0).putInt(0x10000100).putInt(2048);
        return image;
    }

    /** Runs the main looper and waits until the condition holds (60 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1200 checks 50 ms apart make the 60 s; the condition is tried before the first sleep, so
        // one that already holds returns at once.
        for (int i = 0; i < 1200; i++) {
            // Idling first runs work posted to the main thread, such as results from background
            // tasks, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    /**
     * Waits for a newer dialog than the given one to show, passing over dialogs that only show
     * progress, and returns it.
     */
    public static AlertDialog nextDialog(final AlertDialog previous) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // A dialog counts only if it is showing and differs from previous; a null previous
                // accepts any showing dialog.
                return latest != null && latest != previous && latest.isShowing()
                        && !hasProgressBar(latest.getWindow().getDecorView());
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean hasProgressBar(View view) {
        // Depth-first search; the first ProgressBar found anywhere in the tree ends it.
        if (view instanceof ProgressBar) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasProgressBar(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    public static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs what the click posted, so dismissals and follow-up dialogs are in place on
        // return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String message(AlertDialog dialog) {
        TextView view = dialog.findViewById(android.R.id.message);
        // Null when the dialog has no message view.
        return view == null ? null : view.getText().toString();
    }
}
