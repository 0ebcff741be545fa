/*
 * Drives FlashQueueActivity under Robolectric the way a user would: it taps the add button, picks
 * rows in the dialogs that follow, and checks the recovery script the activity saves in the
 * background, the daily counter, the usage preferences and the logged reboots. Each test starts
 * from resetDevice, and the helpers poll the main looper because the script is written off the UI
 * thread. Several tests hold the monitor of recoveryScriptFile to stall that writing and show what
 * waits on it. The last test draws a DragGripView into a recording Canvas.
 */
package com.welnelin.flashify;

import static com.welnelin.flashify.TestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welnelin.flashify.core.DailyCounter;
import com.welnelin.flashify.core.ExternalStorage;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashQueueTest {

    /**
     * Set by open so the helpers can reach the activity under test; command and swipe need open to
     * have run first.
     */
    FlashQueueActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears partitions, /cache/recovery, the reboot log and the day's count, so no state
        // carries over from one test to the next.
        resetDevice();
    }

    private FlashQueueActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume, so its views exist when this
        // returns.
        return activity = Robolectric.buildActivity(FlashQueueActivity.class, intent).setup().get();
    }

    private List<String> script() throws Exception {
        File script = FlashQueueActivity.recoveryScriptFile;
        // A missing file reads as no lines, so saved() with no arguments matches a script that was
        // never written.
        return script.exists() ? FileUtils.readLines(script, "UTF-8") : new ArrayList<String>();
    }

    /** Waits until the saved script holds these lines. */
    private void saved(final String... lines) throws Exception {
        try {
            waitFor(() -> script().equals(Arrays.asList(lines)));
        } catch (AssertionError e) {
            // waitFor only reports a timeout; comparing once more turns it into a failure that
            // prints the expected and the actual lines.
            assertEquals(Arrays.asList(lines), script());
        }
    }

    private AlertDialog command(AlertDialog previous, int row) throws Exception {
        // Opens the command menu; as the expected scripts show, row 0 installs a zip, 1 wipes
        // cache, 2 wipes dalvik, 3 wipes data, 4 backs up and 5 restores.
        activity.findViewById(R.id.add_command).performClick();
        // Passing the dialog from the last step makes the wait skip a dialog that is still the
        // latest shown.
        AlertDialog menu = nextDialog(previous);
        shadowOf(menu).clickOnItem(row);
        return menu;
    }

    /**
     * A finger moved across the screen in steps, then lifted. The list animates one frame per
     * message, so the clock moves on between frames until it settles.
     */
    private void swipe(int fromX, int fromY, int toX, int toY) {
        View window = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Twenty moves 5 ms apart; with integer steps, move 10 of a swipe from x 0 to 100 lands at
        // x 50 and move 20 lands exactly on the target.
        for (int step = 1; step <= 20; step++) {
            SystemClock.sleep(5);
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 20, fromY + (toY - fromY) * step / 20, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        // After the lift, each frame advances the clock 16 ms and runs one queued message,
        // stopping when the looper is idle or after 100 frames.
        for (int frame = 0; frame < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); frame++) {
            SystemClock.sleep(16);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void wipesBackupAndRestoreAreQueuedAndFinishRebootsIntoRecovery() throws Exception {
        // Reads the SD card root the app scans, so a folder made under TWRP/BACKUPS shows up as
        // the one restorable backup.
        File storage = (File) FieldHack.get(ExternalStorage.class, "externalStorage");
        File backup = new File(storage, "TWRP/BACKUPS/0123456789/2016-01-01--10-00-00");
        backup.mkdirs();
        open(new Intent());
        AlertDialog menu = command(null, 1);
        saved("wipe cache");
        // Data is queued before dalvik here; the order after finish shows that the script gets
        // resorted.
        menu = command(menu, 3);
        menu = command(menu, 2);
        saved("wipe cache", "wipe data", "wipe dalvik");

        menu = command(menu, 4);
        AlertDialog parts = nextDialog(menu);
        // The three rows checked here come out as the letters SDB in the saved command, ahead of
        // the name typed next.
        shadowOf(parts).clickOnItem(0);
        shadowOf(parts).clickOnItem(1);
        shadowOf(parts).clickOnItem(7);
        click(parts, AlertDialog.BUTTON_POSITIVE);
        AlertDialog name = nextDialog(parts);
        ((EditText) name.findViewById(android.R.id.edit)).setText("nightly");
        click(name, AlertDialog.BUTTON_POSITIVE);
        saved("wipe cache", "wipe data", "wipe dalvik", "backup SDB nightly");

        menu = command(name, 5);
        AlertDialog backups = nextDialog(menu);
        shadowOf(backups).clickOnItem(0);
        saved("wipe cache", "wipe data", "wipe dalvik", "backup SDB nightly", "restore " + backup.getAbsolutePath());
        // Wipes, a backup and a restore leave the day's count at one, and backup and restore are
        // each tallied once under prefs-usage.
        assertEquals(1, DailyCounter.getCount());
        assertEquals(1, activity.getSharedPreferences("prefs-usage", 0).getInt("backup-nandroid", 0));
        assertEquals(1, activity.getSharedPreferences("prefs-usage", 0).getInt("restore-nandroid", 0));

        // Choosing finish by its title opens a confirmation, which is taken here as the dialog
        // after the backup list.
        activity.onOptionsItemSelected(new RoboMenuItem().setTitle(activity.getString(R.string.finish)));
        // No reboot while the reordered script is still being written.
        synchronized (FlashQueueActivity.recoveryScriptFile) {
            click(nextDialog(backups), AlertDialog.BUTTON_POSITIVE);
            Thread.sleep(1000);
            // Even after a second's wait and an idle looper, no reboot is logged while this test
            // holds the script's monitor.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(reboots().isEmpty());
        }
        // Once the monitor is released, the script is rewritten with the backup and restore first
        // and the wipes after, in cache, dalvik, data order.
        saved("backup SDB nightly", "restore " + backup.getAbsolutePath(), "wipe cache", "wipe dalvik", "wipe data");
        // The reboot comes only after the reordered write, so it is awaited rather than checked at
        // once.
        waitFor(() -> reboots().size() == 1);
        assertEquals("reboot recovery", reboots().get(0));
    }

    @Test
    public void installsPickedZipCopiedOrInPlaceAndRemovingGivesTheCountBack() throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my rom.zip");
        FileUtils.writeStringToFile(zip, "PK zip", "UTF-8");
        open(new Intent());
        AlertDialog previous = null;
        // Pass 0 answers the copy-or-in-place question with the negative button and pass 1 with
        // the positive; each pass starts the menu from the dialog the last pass left.
        for (int useInPlace = 0; useInPlace < 2; useInPlace++) {
            AlertDialog menu = command(previous, 0);
            AlertDialog install = nextDialog(menu);
            shadowOf(install).clickOnItem(0);
            // The install row starts a picker for zip files; handing back a file Uri answers it as
            // the user would.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("application/zip", picker.intent.getType());
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
            previous = nextDialog(install);
            click(previous, useInPlace == 1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        }
        // The negative answer copied the zip into /cache/recovery with the space in its name
        // turned into an underscore; the positive answer queued the original path.
        File copy = new File(RECOVERY_DIR, "my_rom.zip");
        saved("install " + copy.getAbsolutePath(), "install " + zip.getAbsolutePath());
        assertEquals("PK zip", FileUtils.readFileToString(copy, "UTF-8"));
        // Each install counts once, so two passes give two on the daily counter and two in the
        // flash-zip tally.
        waitFor(() -> DailyCounter.getCount() == 2);
        waitFor(() -> activity.getSharedPreferences("prefs-usage", 0).getInt("flash-zip", 0) == 2);

        ListView list = activity.findViewById(android.R.id.list);
        // Deleting the first row, the copied zip, takes its install out of the script and gives
        // one back to the day's count.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        saved("install " + zip.getAbsolutePath());
        assertEquals(1, DailyCounter.getCount());
    }

    @Test
    public void launchWithFileQueuesWipesThenInstallAndTheNextScreenLoadsItDragsAndFlingsRows() throws Exception {
        // The extras queue the wipes before the install, data first, as saved() below expects.
        ActivityController<FlashQueueActivity> launched = Robolectric.buildActivity(FlashQueueActivity.class,
                new Intent().putExtra("EXTRA_FILE_PATH", "/sdcard/rom.zip")
                        .putExtra("EXTRA_WIPE_CACHE", true).putExtra("EXTRA_WIPE_DATA", true)).setup();
        saved("wipe data", "wipe cache", "install /sdcard/rom.zip");
        // Recreated, as on rotation: nothing is queued or counted again.
        synchronized (FlashQueueActivity.recoveryScriptFile) {
            // Holding the monitor keeps any save from finishing during the recreate, so the static
            // queue and the count show that nothing was added twice.
            launched.recreate();
        }
        assertEquals(3, FlashQueueActivity.queue.size());
        assertEquals(1, DailyCounter.getCount());

        // Opened as a user would, with no save still writing.
        synchronized (FlashQueueActivity.recoveryScriptFile) {
            open(new Intent());
        }
        ListView list = activity.findViewById(android.R.id.list);
        // The list fills after a load, so its rows are awaited rather than read at once.
        waitFor(() -> list.getChildCount() == 3);
        View first = list.getChildAt(0);
        View last = list.getChildAt(2);
        int[] at = new int[2];
        // Touch events go to the window, so row edges are shifted by the list's position in the
        // window.
        list.getLocationInWindow(at);
        // Dragged by the grip from the first row to the last; a row flung sideways is removed.
        swipe(at[0] + 5, at[1] + first.getTop() + 5, at[0] + 5, at[1] + last.getBottom() - 5);
        // The first row, dragged past the last one, moved to the end.
        saved("wipe cache", "install /sdcard/rom.zip", "wipe data");
        // Starting mid-row keeps the touch off the grip, so this swipe moves the first row
        // sideways to the list's right edge.
        int middle = at[0] + list.getWidth() / 2;
        swipe(middle, at[1] + first.getTop() + 5, at[0] + list.getWidth() - 1, at[1] + first.getTop() + 5);
        saved("install /sdcard/rom.zip", "wipe data");
    }

    @Test
    public void withoutRootTheQueueIsClearedAndTheLimitBlocksInstalls() throws Exception {
        // With this flag set, the queued wipe ends in the root_not_available toast, an empty queue
        // and the empty view.
        b.a.a.i.denied = true;
        open(new Intent());
        command(null, 1);
        waitFor(() -> activity.getString(R.string.root_not_available).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, FlashQueueActivity.queue.size());
        assertTrue(activity.findViewById(R.id.empty).isShown());

        b.a.a.i.denied = false;
        // Counting up to the numusages resource reaches the day's limit, so the next install
        // request opens the limit dialog.
        for (int i = 0; i < activity.getResources().getInteger(R.integer.numusages); i++) {
            DailyCounter.increment();
        }
        AlertDialog menu = command(null, 0);
        AlertDialog limit = nextDialog(menu);
        assertEquals(activity.getString(R.string.limit_reached), shadowOf(limit).getTitle().toString());
    }

    @Test
    public void dragGripDrawsTwoColumnsOfRidgesForItsHeight() {
        DragGripView grip = new DragGripView(RuntimeEnvironment.getApplication());
        // The view is 40 by 20 px; the recording Canvas keeps each ridge rectangle instead of
        // drawing it.
        grip.layout(0, 0, 40, 20);
        final List<float[]> rects = new ArrayList<>();
        grip.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                rects.add(new float[]{left, top, right, bottom});
            }
        });
        // 4 px ridges, 2 px gaps: three rows of two fit 20 px, centred 2 px down.
        assertEquals(6, rects.size());
        // The sixth rectangle sits in the second column, 4 + 2 = 6 px in, and in the third row, 2
        // + 6 + 6 = 14 px down.
        assertTrue(Arrays.equals(new float[]{0, 2, 4, 6}, rects.get(0)));
        assertTrue(Arrays.equals(new float[]{6, 14, 10, 18}, rects.get(5)));
    }

    /** Reads a private static field. */
    static final class FieldHack {
        static Object get(Class<?> type, String name) throws Exception {
            // getDeclaredField finds only fields declared by this class itself; get(null) works
            // for static fields and throws for instance ones.
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        }
    }
}
