/*
 * Covers Box backups from the Backup/Restore page against a local BoxServer, whose URL reaches the
 * app through the flashify.servers property. setUp fills the boot partition with seeded random
 * bytes, turns premium on and opens the page. Each test picks Box in the backup dialog, then
 * completes OAuth by running OAuthActivity from the started intent and feeding its result back. It
 * then polls the server and the box_prefs preferences. The helpers read the activity field, which
 * openBackupPage replaces. tearDown resets the property, the purchase and the backupper statics,
 * and stops the server.
 */
package com.welnelin.flashify;

import static com.welnelin.flashify.TestUtil.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.welnelin.flashify.backup.AbstractBackupper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import replacement.BoxServer;

/** J17: backups to Box through the Backup/Restore page, with Box's replacement server. */
@RunWith(RobolectricTestRunner.class)
public class BoxBackupTest {

    /** A boot partition of 4 MB without a boot image header, so backups copy all of it. */
    private final byte[] image = new byte[4 << 20];
    private BoxServer server;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        resetDevice();
        // A fixed seed gives the same 4 MB every run; random rather than zero bytes keeps a
        // restore onto a zeroed partition from matching by chance.
        new Random(17).nextBytes(image);
        partition("boot", image);
        server = new BoxServer();
        // Set before the page opens, so the app's Box calls reach this server.
        System.setProperty("flashify.servers", server.url());
        AbstractBackupper.instances = null;
        InAppBilling.setPurchased("premium", true);
        App.premiumDisabled = false;
        activity = openBackupPage();
        prefs = activity.getSharedPreferences("box_prefs", 0);
    }

    @After
    public void tearDown() {
        System.clearProperty("flashify.servers");
        InAppBilling.setPurchased("premium", false);
        AbstractBackupper.instances = null;
        server.stop();
    }

    @Test
    public void signsInBacksUpListsRestoresAndDeletes() throws Exception {
        chooseBox("mykernel");
        signIn();
        assertTrue(prefs.getString("PREFS_KEY_AUTH_DATA", "").contains("refresh_token"));
        // Sign-in stores a lifetime of 3600 seconds and, in expires, the wall-clock moment in ms
        // when it runs out: about now plus 3,600,000.
        assertEquals(3600, prefs.getLong("time_valid", 0));
        long validFor = prefs.getLong("expires", 0) - System.currentTimeMillis();
        // The lower bound allows 10 s to pass between sign-in and this check.
        assertTrue(validFor > 3590_000 && validFor <= 3600_000);

        // The pending backup ran after sign-in: the partition's bytes, with progress shown.
        byte[] backup = server.content(uploaded("mykernel"));
        assertArrayEquals(image, backup);
        // The backupper counts sent bytes in its private progress field, read here by reflection;
        // the count must cover every byte uploaded.
        long progress = ReflectionHelpers.getField(AbstractBackupper.getInstance(activity, 1), "progress");
        assertTrue(progress >= backup.length);
        String pkg = activity.getPackageName();
        // Folder ids are cached as folder-<name>: the package folder, the device-model folder
        // inside it, and boot and recovery inside that.
        assertEquals(server.find(pkg), prefs.getString("folder-" + pkg, null));
        assertEquals(server.find(pkg, Build.MODEL), prefs.getString("folder-" + Build.MODEL, null));
        assertEquals(server.find(path("boot")), prefs.getString("folder-boot", null));
        assertEquals(server.find(path("recovery")), prefs.getString("folder-recovery", null));

        // A blank name becomes boot1.img, the first numbered name.
        String other = uploadedAfterChoosingBox("", "boot1.img");
        // Deleted on Box from elsewhere: the reopened page shows the cached list, then the sync
        // takes that row away alone (the new backups' saved entries match their listings) and
        // saves the server's list over the cache.
        server.delete(other);
        File cache = new File(activity.getDir("box_backups", 0), "box_backups_list");
        // Taken before reopening so the wait can tell when the sync has rewritten the cache.
        long written = cache.lastModified();
        activity = openBackupPage();
        waitFor(() -> rows().equals(Collections.singletonList("mykernel")) && cache.lastModified() != written);

        partition("boot", new byte[4 << 20]);
        row("mykernel").findViewById(R.id.entry).performClick();
        // The dialog opened by the tap is the restore confirmation.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> activity.getString(R.string.restore_was_successful)
                .equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        assertArrayEquals(image, readPartition("boot"));

        row("mykernel").findViewById(R.id.delete).performClick();
        assertTrue(rows().isEmpty());
        // The row goes at once, but the delete on Box finishes later, hence the wait.
        waitFor(() -> server.find(path("boot", "mykernel")) == null);
        // The folders were made once, then found through their cached ids.
        assertEquals(4, Collections.frequency(server.requests(), "POST /api.box.com/2.0/folders"));
    }

    @Test
    public void blankNamesAreNumberedAndAnExpiredTokenIsRefreshedFirst() throws Exception {
        chooseBox("");
        signIn();
        String first = uploaded("boot1.img");
        String token = prefs.getString("PREFS_KEY_AUTH_DATA", null);

        // An hour later: the token has run out, on Box and by its saved expiry.
        server.expireAccessTokens();
        // An expiry 1 s in the past makes the app's own clock call the token stale too, so it
        // refreshes before the upload.
        prefs.edit().putLong("expires", System.currentTimeMillis() - 1000).commit();
        // A single space also counts as blank, and the next number gives boot2.img.
        String second = uploadedAfterChoosingBox(" ", "boot2.img");
        // Both blank-named backups copied the same partition, so their contents match.
        assertArrayEquals(server.content(first), server.content(second));
        assertEquals(1, Collections.frequency(server.requests(), "POST /api.box.com/oauth2/token"));
        assertNotEquals(token, prefs.getString("PREFS_KEY_AUTH_DATA", null));
        // The refreshed token replaced the stored auth data and pushed expires at least 3590 s
        // ahead.
        assertTrue(prefs.getLong("expires", 0) > System.currentTimeMillis() + 3590_000);
    }

    private MainActivity openBackupPage() {
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) page.findViewById(R.id.pager)).setCurrentItem(1);
        return page;
    }

    /** Backs up the boot partition to Box under this name, from the page's dialog. */
    private void chooseBox(String name) {
        activity.findViewById(R.id.backupCurrent).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editTextBackupName)).setText(name);
        ((RadioButton) dialog.findViewById(R.id.radioBox)).setChecked(true);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** Plays the started sign-in screen and hands its answer back. */
    private void signIn() throws Exception {
        // Choosing Box before anyone has signed in starts OAuthActivity for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OAuthActivity.class.getName(), started.intent.getComponent().getClassName());
        // Built from the intent the page started, so the sign-in screen gets the same extras.
        OAuthActivity login = Robolectric.buildActivity(OAuthActivity.class, started.intent).setup().get();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Handing the result back is what lets the page run the backup it held for sign-in.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
    }

    private String uploadedAfterChoosingBox(String name, String stored) throws Exception {
        chooseBox(name);
        return uploaded(stored);
    }

    /** Waits until the boot backup of this name is on Box and the upload dialog has closed. */
    private String uploaded(String name) throws Exception {
        // Both conditions must hold, so the next step never overlaps an upload that is still
        // closing its progress dialog.
        waitFor(() -> server.find(path("boot", name)) != null && !uploading());
        return server.find(path("boot", name));
    }

    private boolean uploading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog
                    && "Uploading...".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return true;
            }
        }
        return false;
    }

    private String[] path(String... names) {
        // Box paths start with the package name and the device model; for example, path("boot",
        // "mykernel") gives [package, Build.MODEL, boot, mykernel].
        List<String> path = new ArrayList<>(Arrays.asList(activity.getPackageName(), Build.MODEL));
        path.addAll(Arrays.asList(names));
        return path.toArray(new String[0]);
    }

    private List<String> rows() {
        ViewGroup list = activity.findViewById(R.id.restoreBootList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // Sorted so comparisons don't depend on display order.
        Collections.sort(titles);
        return titles;
    }

    private View row(String title) {
        ViewGroup list = activity.findViewById(R.id.restoreBootList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                return row;
            }
        }
        // Fails naming the missing title rather than with a NullPointerException further on.
        throw new AssertionError("No row " + title);
    }
}
