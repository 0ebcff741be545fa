/*
 * Drives the Dropbox backup page through MainActivity with the Dropbox account's files kept in a
 * temporary folder named by the dropbox.folder property. Each test builds the activity on page 1
 * and checks backups as plain files under MODEL/boot in that folder. Linking happens by building
 * DbxAuthActivity, and the page is expected to react to the link result, to files written straight
 * into the folder, and to restore and delete clicks. backUpToDropbox fills in the backup dialog;
 * row and summary read the boot list rows and return null or an empty string when absent, so they
 * work inside waitFor conditions.
 */
package com.welnelin.flashify;

import static com.welnelin.flashify.TestUtil.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAuthActivity;
import com.welnelin.flashify.backup.AbstractBackupper;
import com.welnelin.flashify.core.AppUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** J16: backups to Dropbox (the Sync API stand-in keeps the account's files in dropbox.folder). */
@RunWith(RobolectricTestRunner.class)
public class DropboxBackupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MainActivity activity;
    File folder;
    ViewGroup bootRows;

    @Before
    public void setUp() throws Exception {
        resetDevice();
        AbstractBackupper.instances = null;
        folder = tmp.newFolder("dropbox");
        System.setProperty("dropbox.folder", folder.getPath());
        // The activity is built after the property is set so the backupper it creates reads this
        // test's folder.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        bootRows = activity.findViewById(R.id.restoreBootList);
    }

    @After
    public void tearDown() {
        System.clearProperty("dropbox.folder");
    }

    @Test
    public void linksBacksUpListsSeesChangesRestoresAndDeletes() throws Exception {
        byte[] boot = bootImage(4 << 20);
        partition("boot", boot);

        // Not linked yet: the link screen is started, and the attempt made before it reports that
        // a login is required, quietly: no thread dies and its "Backing up" message closes.
        AtomicReference<Throwable> died = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any thread that dies with an uncaught exception is recorded instead of crashing, so the
        // test can assert afterwards that the unlinked attempt failed quietly.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.set(e));
        AlertDialog backingUp;
        try {
            backUpToDropbox("");
            backingUp = latestDialog();
            assertEquals("Backing up boot...", message(backingUp));
            waitFor(() -> !backingUp.isShowing());
        } finally {
            // Restored in finally so a failing assertion does not leave the recording handler
            // installed for later tests.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(died.get());
        // The same dialog still being the latest proves no error dialog followed the closed
        // message.
        assertSame(backingUp, latestDialog());
        ShadowActivity.IntentForResult link = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DbxAuthActivity.class.getName(), link.intent.getComponent().getClassName());
        File backup = new File(folder, Build.MODEL + "/boot/boot1.img");
        assertFalse(backup.exists());

        // The auth activity finishes during setup; its result code is passed back by hand, as the
        // shadow does not deliver results between activities.
        Activity auth = Robolectric.buildActivity(DbxAuthActivity.class, link.intent).setup().get();
        assertTrue(auth.isFinishing());
        shadowOf(activity).receiveResult(link.intent, shadowOf(auth).getResultCode(), null);

        // Once linked, the pending backup runs and the page lists Dropbox's backups.
        waitFor(() -> bootRows.getChildCount() == 1
                && summary(row("boot1.img")).startsWith(AppUtils.formatSize(boot.length) + ","));
        // The whole image is compared, unlike a prefix, because the Dropbox file is written from
        // the full partition.
        assertArrayEquals(boot, FileUtils.readFileToByteArray(backup));

        // A backup added from elsewhere shows up through the path listener.
        byte[] other = bootImage(5 << 20);
        FileUtils.writeByteArrayToFile(new File(backup.getParentFile(), "other.img"), other);
        // Writing outside the app must trigger the path listener; no reopen or refresh is done
        // here.
        waitFor(() -> row("other.img") != null);
        assertEquals(2, bootRows.getChildCount());
        assertTrue(summary(row("other.img")).startsWith(AppUtils.formatSize(other.length) + ","));

        // Restore: the backup is fetched and written back to the partition.
        partition("boot", new byte[4 << 20]);
        // Capturing the current dialog lets nextDialog return only the restore confirmation opened
        // by the click.
        AlertDialog before = latestDialog();
        row("other.img").findViewById(R.id.entry).performClick();
        click(nextDialog(before), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.restore_was_successful)
                .equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        assertArrayEquals(other, readPartition("boot"));

        // Delete removes the row and the file.
        row("boot1.img").findViewById(R.id.delete).performClick();
        // Checked right after the click with no wait, so the file removal happens on the click
        // while the row list updates later.
        assertFalse(backup.exists());
        waitFor(() -> bootRows.getChildCount() == 1 && row("other.img") != null);
    }

    @Test
    public void numbersBlankNamesAndListsNothingWhenUnlinked() throws Exception {
        partition("boot", bootImage(4 << 20));
        File boot = new File(folder, Build.MODEL + "/boot");
        // A backup already present before linking: the restore list must stay empty until an
        // account is linked.
        FileUtils.writeByteArrayToFile(new File(boot, "boot1.img"), bootImage(4 << 20));

        // No account linked: nothing is listed, although the folder holds a backup.
        AbstractBackupper dropbox = AbstractBackupper.getInstance(activity, 0);
        assertTrue(dropbox.getRestoreList().isEmpty());
        assertEquals(0, bootRows.getChildCount());

        // Building the auth activity without an intent links the account; the same backupper
        // instance then lists the existing file.
        Robolectric.buildActivity(DbxAuthActivity.class).setup();
        assertEquals(1, dropbox.getRestoreList().size());

        // Linked: a blank name takes the first free number, a given name is kept (and replaced).
        // Each backup's "Backing up" message closes when it is done.
        backUpToDropbox(" ");
        waitFor(() -> !latestDialog().isShowing());
        // The three-byte mine.img must be overwritten by the backup of the same name, ending at
        // 4,194,304 bytes.
        FileUtils.writeStringToFile(new File(boot, "mine.img"), "old", "UTF-8");
        backUpToDropbox("mine.img");
        waitFor(() -> !latestDialog().isShowing());
        assertEquals(4 << 20, new File(boot, "boot2.img").length());
        assertEquals(4 << 20, new File(boot, "mine.img").length());
        // Three files remain: the pre-existing boot1.img, the new boot2.img and the replaced
        // mine.img.
        assertEquals(3, boot.list().length);
    }

    /** The page's "back up current kernel" dialog, with this name and Dropbox chosen. */
    private void backUpToDropbox(String name) throws Exception {
        // Taken before the click so nextDialog waits for the new backup dialog rather than an
        // older one.
        AlertDialog before = latestDialog();
        activity.findViewById(R.id.backupCurrent).performClick();
        AlertDialog dialog = nextDialog(before);
        ((EditText) dialog.findViewById(R.id.editTextBackupName)).setText(name);
        ((RadioButton) dialog.findViewById(R.id.radioDropbox)).setChecked(true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private View row(String title) {
        for (int i = 0; i < bootRows.getChildCount(); i++) {
            View row = bootRows.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        // null instead of an exception lets waitFor conditions poll for a row that has not
        // appeared yet.
        return null;
    }

    private static String summary(View row) {
        return row == null ? "" : ((TextView) row.findViewById(R.id.summary)).getText().toString();
    }
}
