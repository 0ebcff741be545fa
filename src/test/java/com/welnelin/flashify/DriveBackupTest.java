/*
 * Drives the app's Drive backup page end to end against a local DriveServer whose base address
 * goes into the flashify.servers property. Each test resets the device and the static backupper
 * instances, seeds a 4 MiB boot partition and one Google account, then presses the real buttons
 * and dialogs. Results are checked in three places: the serialized list in drive_backups, the
 * server's entries for the account, and the rows on the page. The helpers below reopen the
 * activity, start a backup and search the rows and server entries; await repeats TestUtil.waitFor
 * because uploads are slow.
 */
package com.welnelin.flashify;

import static com.welnelin.flashify.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;
import com.welnelin.flashify.backup.AbstractBackupper;
import com.welnelin.flashify.backup.BackupInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import replacement.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    static final String ACCOUNT = "owner@example.com";

    DriveServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * 4 << 20 is 4,194,304 bytes, built fresh for each test instance and written to the boot
     * partition in setUp.
     */
    byte[] boot = bootImage(4 << 20);

    @Before
    public void setUp() throws Exception {
        resetDevice();
        partition("boot", boot);
        server = new DriveServer();
        System.setProperty("flashify.servers", server.base());
        // Clearing the static instances means backuppers built by an earlier test are not carried
        // into this one; tearDown clears them again.
        AbstractBackupper.instances = null;
        // Premium is marked purchased and not disabled for every test; tearDown withdraws the
        // purchase so later test classes start unpaid.
        InAppBilling.setPurchased("premium", true);
        App.premiumDisabled = false;
        Context context = RuntimeEnvironment.getApplication();
        // Only the shadow AccountManager learns of the account; the app's own account choice stays
        // unset until a test writes it to prefs or answers the chooser.
        shadowOf(AccountManager.get(context)).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("flashify.servers");
        InAppBilling.setPurchased("premium", false);
        AbstractBackupper.instances = null;
    }

    @Test
    public void backsUpToDriveAfterChoosingAccountThenListsRestoresAndDeletes() throws Exception {
        open();
        backup("my-kernel");
        // No account yet: the account choice opens; the backup started meanwhile dies unsent.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.intent.getAction());
        // Waits for the backup attempt that found no account to end, so that it cannot run
        // alongside the pending backup started by the chooser result.
        await(() -> ((ThreadPoolExecutor) App.executor).getActiveCount() == 0);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)
                        .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        assertEquals(ACCOUNT, prefs().getString("account", null));

        // The pending backup runs: folders package/model/boot made once, image sent in chunks.
        await(() -> cached().size() == 1);
        DriveServer.Entry file = file("my-kernel");
        // The size recorded in the cache can be shorter than the 4 MiB partition, so only that
        // many leading bytes of the image are compared with the upload.
        int size = (int) cached().get(0).size;
        assertArrayEquals(Arrays.copyOf(boot, size), file.content);
        // More than one chunk shows a large image is not sent in a single request.
        assertTrue(file.chunks > 1);
        DriveServer.Entry bootFolder = folder("boot");
        assertEquals(bootFolder.id, file.parent);
        assertEquals(folder(Build.MODEL).id, bootFolder.parent);
        assertEquals("root", folder(activity.getPackageName()).parent);
        assertEquals(bootFolder.id, prefs().getString("folder-boot", null));
        // This folder count is the baseline: later opens and syncs must leave it at 4, which shows
        // no folder is created twice.
        assertEquals(4, folders());

        // Opened again: the cached row shows at once and the cache is synced with Drive.
        open();
        await(() -> rows().getChildCount() == 1
                && cached().stream().anyMatch(b -> b.timestamp == file.created));
        assertEquals("my-kernel", title(0));
        // A file placed straight into the boot folder stands for a backup made from another
        // device; the next open must list it beside the first.
        server.put(ACCOUNT, bootFolder.id, "other-phone", new byte[4 << 20]);
        open();
        await(() -> rows().getChildCount() == 2 && cached().size() == 2);
        assertEquals(4, folders());

        // Restore writes the image back to the partition.
        partition("boot", new byte[4 << 20]);
        row("my-kernel").findViewById(R.id.entry).performClick();
        click(nextDialog(null), DialogInterface.BUTTON_POSITIVE);
        await(() -> activity.getString(R.string.restore_was_successful)
                .equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        assertArrayEquals(Arrays.copyOf(boot, size), Arrays.copyOf(readPartition("boot"), size));

        // Delete removes it on Drive and from the cache.
        row("my-kernel").findViewById(R.id.delete).performClick();
        // Five entries are left on the server: the 4 folders plus the other-phone file, so exactly
        // the deleted backup is gone.
        await(() -> cached().size() == 1 && server.files(ACCOUNT).size() == 5);
        assertEquals(1, rows().getChildCount());
        assertEquals("other-phone", cached().get(0).path);
    }

    @Test
    public void blankNamesGetTheFirstFreeLabelName() throws Exception {
        // With the account already stored, no chooser opens and the backup starts at once.
        prefs().edit().putString("account", ACCOUNT).commit();
        open();
        backup("");
        await(() -> cached().size() == 1);
        // This second blank-like name is entered only after the first backup is cached, so the
        // free-name search already sees boot1.img taken and picks boot2.img.
        backup(" ");
        await(() -> cached().size() == 2);
        assertArrayEquals(new String[]{"boot1.img", "boot2.img"},
                new String[]{cached().get(0).path, cached().get(1).path});
        file("boot1.img");
        file("boot2.img");
        assertEquals(4, folders());
    }

    @Test
    public void failedListingKeepsTheShownAndCachedBackups() throws Exception {
        prefs().edit().putString("account", ACCOUNT).commit();
        open();
        backup("kept");
        await(() -> cached().size() == 1);
        File list = new File(RuntimeEnvironment.getApplication().getDir("drive_backups", 0), "drive_backups_list");
        // Zeroing the timestamp lets the test detect the sync writing the list again, since any
        // rewrite sets a later time.
        list.setLastModified(0);
        // Stopping the server makes the listing on the next open fail while the cached list and
        // row must survive.
        server.stop();
        open();
        // The sync's listing fails, and it saves the cached list back.
        await(() -> list.lastModified() > 0);
        assertEquals(1, cached().size());
        assertEquals(1, rows().getChildCount());
    }

    @Test
    public void backupWithoutNetworkReportsTheConnection() throws Exception {
        prefs().edit().putString("account", ACCOUNT).commit();
        server.stop();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no server, the backup must stop with the connection message
        // and cache nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        open();
        backup("offline");
        await(() -> "Upload error. You need an internet connection.".equals(message(latestDialog())));
        assertTrue(cached().isEmpty());
    }

    /** Uploads and downloads of a few MB on a busy machine: waits up to a minute. */
    static void await(Callable<Boolean> condition) throws Exception {
        // waitFor is called up to six times; only an AssertionError is retried, the sixth one is
        // rethrown, and any other exception ends the wait at once.
        for (int i = 1; ; i++) {
            try {
                waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 6) {
                    throw e;
                }
            }
        }
    }

    /**
     * Destroys the previous activity before building a new one, so only one MainActivity at a time
     * is live and reading the cache.
     */
    void open() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // setup() runs the activity through create, start and resume; page 1 of the pager is the
        // one that holds backupCurrent and restoreBootList.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
    }

    void backup(String name) throws Exception {
        activity.findViewById(R.id.backupCurrent).performClick();
        // latestDialog is read right after the click, so the name dialog must be shown
        // synchronously by the button.
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextBackupName)).setText(name);
        dialog.findViewById(R.id.radioDrive).performClick();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    ViewGroup rows() {
        return activity.findViewById(R.id.restoreBootList);
    }

    String title(int row) {
        return ((TextView) rows().getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    View row(String title) {
        for (int i = 0; i < rows().getChildCount(); i++) {
            if (title(i).equals(title)) {
                return rows().getChildAt(i);
            }
        }
        // Failing with an AssertionError lets a missing row read as a failed check rather than a
        // null view.
        throw new AssertionError("No row " + title);
    }

    android.content.SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; drive_prefs holds the chosen account and the cached folder ids
        // such as folder-boot.
        return RuntimeEnvironment.getApplication().getSharedPreferences("drive_prefs", 0);
    }

    @SuppressWarnings("unchecked")
    List<BackupInfo> cached() {
        File list = new File(RuntimeEnvironment.getApplication().getDir("drive_backups", 0), "drive_backups_list");
        // Reads the backup list the app serializes; a missing, partial or unreadable file yields
        // an empty list, so polling while the file is written simply reads as not ready.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(list))) {
            return (List<BackupInfo>) in.readObject();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    DriveServer.Entry file(String title) {
        // Returns the first non-folder entry with this title in the account; titles are assumed
        // unique within a test.
        for (DriveServer.Entry entry : server.files(ACCOUNT)) {
            if (entry.title.equals(title) && !DriveServer.FOLDER.equals(entry.mimeType)) {
                return entry;
            }
        }
        throw new AssertionError("No file " + title);
    }

    DriveServer.Entry folder(String title) {
        // Same search as file but restricted to folder entries, so a file and a folder may share a
        // title without clashing.
        for (DriveServer.Entry entry : server.files(ACCOUNT)) {
            if (entry.title.equals(title) && DriveServer.FOLDER.equals(entry.mimeType)) {
                return entry;
            }
        }
        throw new AssertionError("No folder " + title);
    }

    long folders() {
        return server.files(ACCOUNT).stream().filter(e -> DriveServer.FOLDER.equals(e.mimeType)).count();
    }
}
