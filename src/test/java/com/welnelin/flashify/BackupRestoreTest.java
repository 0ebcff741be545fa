/*
 * Runs MainActivity's Backup/Restore page under Robolectric against the simulated device from
 * TestUtil. It covers kernel and recovery detection, local boot backups, listing, restore and
 * delete, the premium and daily-limit refusals, name checks and the backup agent. setUp resets the
 * device and the statics, gives RecoveryInfo a fresh last_log, then opens the page. The helpers
 * text, bootRows and backUp all read the activity field, so open() must run again when a test
 * needs the page rebuilt from the card.
 */
package com.welnelin.flashify;

import static com.welnelin.flashify.TestUtil.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welnelin.flashify.backup.AbstractBackupper;
import com.welnelin.flashify.backup.BackupInfo;
import com.welnelin.flashify.core.DailyCounter;
import com.welnelin.flashify.core.KernelVersion;
import com.welnelin.flashify.core.RecoveryInfo;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        resetDevice();
        // These statics outlive a single test in the same JVM, so they are cleared before the
        // activity reads them.
        AbstractBackupper.instances = null;
        RecoveryInfo.recoveryName = null;
        // lastLogFile is private and static, so reflection points it at the test's recovery
        // directory: the same file the next step writes and the first test rewrites.
        java.lang.reflect.Field log = RecoveryInfo.class.getDeclaredField("lastLogFile");
        log.setAccessible(true);
        log.set(null, new File(RECOVERY_DIR, "last_log"));
        FileUtils.writeStringToFile(new File(RECOVERY_DIR, "last_log"),
                "I:Set page: 'main'\nStarting TWRP 2.8.7.0 on Thu Jan  1 00:00:00 1970\n", "UTF-8");
        open();
    }

    private void open() {
        // Page 1 of the pager is the Backup/Restore page; each call builds a fresh activity and
        // replaces the field the helpers read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private ViewGroup bootRows() {
        return activity.findViewById(R.id.restoreBootList);
    }

    /** Backs up boot to the SD card under this name and waits for the file. */
    private File backUp(String name, String file) throws Exception {
        activity.findViewById(R.id.backupCurrent).performClick();
        AlertDialog dialog = nextDialog(null);
        ((EditText) dialog.findViewById(R.id.editTextBackupName)).setText(name);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // A named backup is stored under its name as given; blank names get numbered files such as
        // boot1.img, as the callers pass.
        final File backup = new File(activity.getExternalFilesDir(null), "flashify-backup/boot/" + file);
        // 4 << 20 is 4,194,304 bytes, the size of every test boot partition, so reaching that
        // length means the copy is complete.
        waitFor(() -> backup.length() >= (4 << 20));
        return backup;
    }

    @Test
    public void showsKernelAndRecoveryAndRefreshesTheRecovery() throws Exception {
        assertEquals(KernelVersion.getKernelVersion(), text(R.id.currentKernel).getText().toString());
        assertTrue(KernelVersion.getKernelVersion().startsWith("Linux version"));
        // Polled because the recovery text is not yet set when setup returns.
        waitFor(() -> "TWRP 2.8.7.0".equals(text(R.id.currentRecovery).getText().toString()));

        FileUtils.writeStringToFile(new File(RECOVERY_DIR, "last_log"), "Starting TWRP 3.0.2.0 on x\n", "UTF-8");
        activity.findViewById(R.id.backupRecoveryInfo).performClick();
        // The refresh is synchronous: the new log's version shows straight after the click.
        assertEquals("TWRP 3.0.2.0", text(R.id.currentRecovery).getText().toString());
    }

    @Test
    public void backsUpToTheSdCardListsRestoresAndDeletes() throws Exception {
        byte[] boot = bootImage(4 << 20);
        partition("boot", boot);
        File named = backUp("stock", "stock");
        assertArrayEquals(boot, FileUtils.readFileToByteArray(named));
        File first = backUp("", "boot1.img");
        File second = backUp("", "boot2.img");
        assertTrue(first.exists() && second.exists());

        open();
        // The reopened page lists what is on the card: stock, boot1.img and boot2.img.
        waitFor(() -> bootRows().getChildCount() == 3);
        View row = null;
        for (int i = 0; i < 3; i++) {
            if ("stock".equals(((TextView) bootRows().getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                row = bootRows().getChildAt(i);
            }
        }
        // 4,194,304 bytes show as 4.0 MB, followed by an age in seconds, singular or plural.
        assertTrue(((TextView) row.findViewById(R.id.summary)).getText().toString().matches("4\\.0 MB, \\d+ seconds? ago"));

        // Zeroing the partition first means the byte comparison after the restore proves the
        // backup was written back.
        partition("boot", new byte[4 << 20]);
        row.findViewById(R.id.entry).performClick();
        AlertDialog confirm = nextDialog(null);
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        AlertDialog success = nextDialog(confirm);
        assertEquals(activity.getString(R.string.restore_was_successful), shadowOf(success).getTitle().toString());
        assertArrayEquals(boot, readPartition("boot"));
        click(success, AlertDialog.BUTTON_POSITIVE);
        // Confirming the success dialog asks the device to reboot, which reboots() records.
        assertEquals("reboot", reboots().get(0));

        row.findViewById(R.id.delete).performClick();
        // Delete removes the row and the file at once, leaving the two numbered backups.
        assertEquals(2, bootRows().getChildCount());
        assertFalse(named.exists());
    }

    @Test
    public void restoreIsRefusedPastTheLimitAndForUnpaidCloudBackups() throws Exception {
        partition("boot", new byte[4 << 20]);
        BackupRestoreFragment page = MainActivity.backupRestoreFragment;
        BackupInfo box = new BackupInfo("boot", "boot1.img", "42", 5 << 20, 1);
        // The entry is added straight to the fragment with no file behind it; premium is off, so
        // tapping it stops at the premium dialog.
        page.addEntry(box, -1);
        bootRows().getChildAt(0).findViewById(R.id.entry).performClick();
        AlertDialog premium = nextDialog(null);
        assertEquals(activity.getString(R.string.premium_feature), shadowOf(premium).getTitle().toString());

        // Raising the daily counter to numusages makes the next tap show the limit dialog instead.
        for (int i = 0; i < activity.getResources().getInteger(R.integer.numusages); i++) {
            DailyCounter.increment();
        }
        bootRows().getChildAt(0).findViewById(R.id.entry).performClick();
        assertEquals(activity.getString(R.string.limit_reached), shadowOf(nextDialog(premium)).getTitle().toString());
    }

    @Test
    public void backupChecksThePartitionAndTheName() throws Exception {
        activity.findViewById(R.id.backupCurrent).performClick();
        AlertDialog missing = nextDialog(null);
        assertEquals("Partition not found", shadowOf(missing).getTitle().toString());

        partition("boot", new byte[4 << 20]);
        activity.findViewById(R.id.backupCurrent).performClick();
        AlertDialog dialog = nextDialog(missing);
        EditText name = dialog.findViewById(R.id.editTextBackupName);
        View error = dialog.findViewById(R.id.clearCheckinMessage);
        // Slash and backslash make the name invalid; clicking the error view strips them, giving
        // mybackup, and hides the view.
        name.setText("my/back\\up");
        assertEquals(View.VISIBLE, error.getVisibility());
        error.performClick();
        assertEquals("mybackup", name.getText().toString());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void backupAgentKeepsThePreferencesAndIsAskedOnlyForPaidUsers() {
        assertEquals(FlashifyBackupAgent.class.getName(), activity.getApplicationInfo().backupAgentName);
        FlashifyBackupAgent.notifyBackupChanged();
        // Without premium, notifyBackupChanged leaves the backup data unflagged.
        assertFalse(shadowOf(new BackupManager(activity)).isDataChanged());
        MainActivity.premium = true;
        App.premiumDisabled = false;
        try {
            FlashifyBackupAgent.notifyBackupChanged();
            assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
        } finally {
            // The finally block puts the static premium flags back so later tests see a
            // non-premium app.
            MainActivity.premium = false;
            App.premiumDisabled = true;
        }
    }
}
