/*
 * Tests the flash page of MainActivity: choosing boot, recovery and zip files, confirming, and the
 * dialogs and reboots that follow. Each test resets the device, clears the static rebootToRecovery
 * flag and builds a fresh activity; files to flash are written to its cache dir and fed back
 * through the picker intent the page starts. Dialogs are followed with nextDialog, each step
 * passing the previous dialog so only a newer one is returned. Checks read back partitions, recent
 * lists, counters, preferences, the recovery script file, started intents, the recorded reboot
 * commands and the analytics hits.
 */
package com.welnelin.flashify;

import static com.welnelin.flashify.TestUtil.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.google.analytics.tracking.android.EasyTracker;
import com.welnelin.flashify.core.DailyCounter;
import com.welnelin.flashify.core.Flasher;
import com.welnelin.flashify.core.ShellCommand;
import com.welnelin.flashify.downloads.DownloadLinksActivity;
import com.welnelin.flashify.premium.PremiumActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import replacement.SiteServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlashPageTest {

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        resetDevice();
        // The flag is static, so a reboot-to-recovery choice left by an earlier test could
        // otherwise change which reboot command is recorded.
        ShellCommand.rebootToRecovery = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private File file(String name, byte[] content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        FileUtils.writeByteArrayToFile(file, content);
        return file;
    }

    /** Answers the file picker the page opened with this file. */
    private void pick(File file) {
        // Fails unless the page actually opened a GET_CONTENT picker, then answers it with a file
        // Uri as a successful pick.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Confirms the shown flash dialog and returns the dialog that follows the flash. */
    private AlertDialog confirmFlash() throws Exception {
        // Clicks yes on the confirmation and returns the dialog shown after the flash, which is
        // either the reboot offer or the error.
        AlertDialog confirm = nextDialog(null);
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        return nextDialog(confirm);
    }

    private void assertStartsWith(byte[] expected, byte[] actual) {
        // Partitions are 4 MiB while images are 1 MiB, so only the leading expected.length bytes
        // of the partition are compared.
        assertArrayEquals(expected, Arrays.copyOf(actual, expected.length));
    }

    private int recents(int group) {
        return ((ViewGroup) activity.findViewById(group)).getChildCount();
    }

    @Test
    public void flashesBootImageAndReboots() throws Exception {
        partition("boot", new byte[4 << 20]);
        byte[] content = bootImage(1 << 20);
        // No download is offered for this device, so the picker opens at once.
        activity.findViewById(R.id.chooseBoot).performClick();
        pick(file("my-kernel.img", content));

        AlertDialog reboot = confirmFlash();
        assertEquals(activity.getString(R.string.flash_successful), shadowOf(reboot).getTitle().toString());
        assertStartsWith(content, readPartition("boot"));
        assertEquals(1, recents(R.id.recentsBootImages));
        // One successful flash adds one to the daily counter and one to the flash-boot usage
        // count.
        assertEquals(1, DailyCounter.getCount());
        assertEquals(1, activity.getSharedPreferences("prefs-usage", 0).getInt("flash-boot", 0));

        click(reboot, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> reboots().size() == 1);
        assertEquals("reboot", reboots().get(0));
    }

    @Test
    public void flashesRecoveryImageFromMenuAndRebootsIntoRecovery() throws Exception {
        partition("recovery", new byte[4 << 20]);
        byte[] content = bootImage(1 << 20);
        activity.findViewById(R.id.chooseRecovery).performClick();
        // The recovery button first opens a menu; item 0 leads straight to the picker.
        shadowOf(nextDialog(null)).clickOnItem(0);
        pick(file("recovery-new.img", content));

        AlertDialog reboot = confirmFlash();
        assertStartsWith(content, readPartition("recovery"));
        assertEquals(1, recents(R.id.recentRecoveryImages));
        click(reboot, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> reboots().size() == 1);
        assertEquals("reboot recovery", reboots().get(0));
    }

    @Test
    public void leavesZipWithWipesForTwrpAndOpensTheQueue() throws Exception {
        // The four bytes are a zip local header signature; the upper-case name checks the
        // extension test ignores case.
        File zip = file("ROM.ZIP", new byte[]{'P', 'K', 3, 4});
        activity.findViewById(R.id.chooseZip).performClick();
        shadowOf(nextDialog(null)).clickOnItem(0);
        pick(zip);

        AlertDialog confirm = nextDialog(null);
        ((RadioGroup) confirm.findViewById(R.id.radioGroupRecovery)).check(R.id.twrp);
        ((CheckBox) confirm.findViewById(R.id.checkWipeCache)).setChecked(true);
        ((CheckBox) confirm.findViewById(R.id.checkWipeData)).setChecked(true);
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        AlertDialog reboot = nextDialog(confirm);

        // The script lists data wipe before cache wipe, then the install line with the zip's
        // absolute path.
        assertEquals(Arrays.asList("wipe data", "wipe cache", "install " + zip.getAbsolutePath()),
                FileUtils.readLines(FlashQueueActivity.recoveryScriptFile, "UTF-8"));
        // Declining the reboot opens the flash queue instead; rebooting later from Flasher still
        // goes into recovery because the zip set up a recovery boot.
        click(reboot, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(FlashQueueActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Flasher.reboot();
        assertEquals("reboot recovery", reboots().get(0));
    }

    @Test
    public void zipOfAnyNameRebootsIntoRecovery() throws Exception {
        activity.findViewById(R.id.chooseZip).performClick();
        shadowOf(nextDialog(null)).clickOnItem(0);
        pick(file("UPDATE-SIGNED.ZIP", new byte[]{'P', 'K', 3, 4}));
        click(confirmFlash(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> reboots().size() == 1);
        assertEquals("reboot recovery", reboots().get(0));
    }

    @Test
    public void launchLinkGoesToFlashingOrIsCopiedFirst() throws Exception {
        partition("recovery", new byte[4 << 20]);
        partition("boot", new byte[4 << 20]);
        // The twrp prefix makes the type recovery, so the launch goes straight to the flash
        // confirmation without a chooser.
        File image = file("twrp-3.0.img", bootImage(1 << 20));
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(image))).setup().get();
        AlertDialog confirm = nextDialog(null);
        assertEquals(String.format(activity.getString(R.string.flash_s_), "recovery"),
                shadowOf(confirm).getTitle().toString());

        // A name that tells no type: the chosen type goes on to flashing this file.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file("image.img", bootImage(1 << 20))))).setup().get();
        AlertDialog typeChooser = nextDialog(confirm);
        shadowOf(typeChooser).clickOnItem(1);
        // No picker opens after choosing a type: the launched file itself is used.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog chosen = nextDialog(typeChooser);
        assertEquals(String.format(activity.getString(R.string.flash_s_), "boot"), shadowOf(chosen).getTitle().toString());

        // A content link is first copied into tmpfiles under its last path segment, 12345, before
        // the type chooser leads to flashing.
        Uri link = Uri.parse("content://files.example/shared/12345");
        byte[] content = bootImage(1 << 20);
        shadowOf(activity.getContentResolver()).registerInputStream(link, new ByteArrayInputStream(content));
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        AlertDialog chooser = nextDialog(chosen);
        shadowOf(chooser).clickOnItem(1);
        AlertDialog copied = nextDialog(chooser);
        assertEquals(String.format(activity.getString(R.string.flash_s_), "boot"), shadowOf(copied).getTitle().toString());
        File copy = new File(activity.getDir("tmpfiles", 0), "12345");
        assertArrayEquals(content, FileUtils.readFileToByteArray(copy));

        // A link with no name at all is copied as "download".
        Uri unnamed = Uri.parse("content://files.example");
        shadowOf(activity.getContentResolver()).registerInputStream(unnamed, new ByteArrayInputStream(content));
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, unnamed)).setup().get();
        chooser = nextDialog(copied);
        shadowOf(chooser).clickOnItem(1);
        copied = nextDialog(chooser);
        assertArrayEquals(content, FileUtils.readFileToByteArray(new File(activity.getDir("tmpfiles", 0), "download")));

        File site = new File(activity.getCacheDir(), "site");
        // The site folder holds files under host/path, so the https link below is served from
        // files.example/roms/boot-r2.img.
        FileUtils.writeByteArrayToFile(new File(site, "files.example/roms/boot-r2.img"), content);
        SiteServer server = new SiteServer(site);
        System.setProperty("flashify.servers", server.address());
        try {
            activity = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("https://files.example/roms/boot-r2.img"))).setup().get();
            // The downloaded name says boot, so the confirmation follows with no type chooser.
            AlertDialog downloaded = nextDialog(copied);
            assertEquals(String.format(activity.getString(R.string.flash_s_), "boot"),
                    shadowOf(downloaded).getTitle().toString());
            assertArrayEquals(content, FileUtils.readFileToByteArray(new File(activity.getDir("tmpfiles", 0), "boot-r2.img")));
        } finally {
            // Cleared in finally so later tests do not reach this server, which is stopped here as
            // well.
            System.clearProperty("flashify.servers");
            server.stop();
        }
    }

    @Test
    public void recentFlashesComeBackFlashAgainAndGoOnlyAfterYes() throws Exception {
        partition("boot", new byte[4 << 20]);
        File image = file("boot-a.img", bootImage(1 << 20));
        activity.findViewById(R.id.chooseBoot).performClick();
        pick(image);
        AlertDialog flashed = confirmFlash();

        // A new activity must still list the earlier flash, so recents outlive the activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup recents = activity.findViewById(R.id.recentsBootImages);
        assertEquals(1, recents.getChildCount());
        // The partition is zeroed again so flashing from the recent entry is proven by the
        // read-back.
        partition("boot", new byte[4 << 20]);
        recents.getChildAt(0).findViewById(R.id.entry).performClick();
        AlertDialog confirm = nextDialog(flashed);
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        AlertDialog again = nextDialog(confirm);
        assertStartsWith(FileUtils.readFileToByteArray(image), readPartition("boot"));

        recents.getChildAt(0).findViewById(R.id.delete).performClick();
        AlertDialog ask = nextDialog(again);
        // Answering no keeps the entry; only the second delete, answered yes, removes it.
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, recents.getChildCount());
        recents.getChildAt(0).findViewById(R.id.delete).performClick();
        click(nextDialog(ask), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, recents.getChildCount());
    }

    @Test
    public void dailyLimitStopsUnpaidUsersAndOffersPremium() throws Exception {
        partition("boot", new byte[4 << 20]);
        // Uses the limit from the numusages resource, so the next choice of a boot image is over
        // the daily limit.
        for (int i = 0; i < activity.getResources().getInteger(R.integer.numusages); i++) {
            DailyCounter.increment();
        }
        activity.findViewById(R.id.chooseBoot).performClick();
        AlertDialog limit = nextDialog(null);
        assertEquals(activity.getString(R.string.limit_reached), shadowOf(limit).getTitle().toString());
        // No picker was started: the limit check comes before choosing a file.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        click(limit, AlertDialog.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult premium = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PremiumActivity.class.getName(), premium.intent.getComponent().getClassName());
        assertEquals(AboutDialog.REQUEST_PREMIUM, premium.requestCode);
    }

    @Test
    public void failedFlashOffersToSendTheLog() throws Exception {
        // A directory named boot takes the place of the partition, so the flash fails and the
        // error dialog appears.
        new File(BY_NAME, "boot").mkdirs();
        activity.findViewById(R.id.chooseBoot).performClick();
        pick(file("boot.img", bootImage(1 << 20)));
        AlertDialog error = confirmFlash();
        assertTrue(message(error).contains("log file"));

        click(error, AlertDialog.BUTTON_POSITIVE);
        // The log mail is started from the application as a chooser wrapping the ACTION_SEND
        // intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("dd if="));
    }

    @Test
    public void menuChoiceIsRecordedAndOpensTheDownloads() throws Exception {
        activity.findViewById(R.id.chooseRecovery).performClick();
        // Item 1 of the recovery menu opens the TWRP downloads instead of the picker; the last
        // analytics hit records that choice.
        shadowOf(nextDialog(null)).clickOnItem(1);
        Map<String, String> last = EasyTracker.getInstance(activity).hits.get(
                EasyTracker.getInstance(activity).hits.size() - 1);
        assertEquals("Flash Recovery TWRP", last.get("action"));
        Intent downloads = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DownloadLinksActivity.class.getName(), downloads.getComponent().getClassName());
        assertEquals("twrp", downloads.getStringExtra("type"));
    }

    @Test
    public void extensionAndPartitionChecksComeBeforeTheConfirmation() throws Exception {
        partition("boot", new byte[4 << 20]);
        activity.findViewById(R.id.chooseBoot).performClick();
        // A .bin name is refused before any confirmation is shown.
        pick(file("kernel.bin", new byte[16]));
        AlertDialog wrong = nextDialog(null);
        assertEquals(activity.getString(R.string.wrong_file_extension), shadowOf(wrong).getTitle().toString());

        activity.findViewById(R.id.chooseBoot).performClick();
        pick(file("rom.zip", new byte[16]));
        // A zip picked from the boot button still gets the zip confirmation, with the recovery
        // choice group.
        AlertDialog zip = nextDialog(wrong);
        assertEquals(String.format(activity.getString(R.string.flash_s_), "zip"), shadowOf(zip).getTitle().toString());
        assertNotNull(zip.findViewById(R.id.radioGroupRecovery));

        activity.findViewById(R.id.chooseRecovery).performClick();
        AlertDialog menu = nextDialog(zip);
        shadowOf(menu).clickOnItem(0);
        // No recovery partition was created in this test, so choosing recovery ends at Partition
        // not found.
        assertEquals("Partition not found", shadowOf(nextDialog(menu)).getTitle().toString());
    }

    @Test
    public void fileTypeComesFromTheName() {
        // Type comes from the name alone, ignoring case: twrp means recovery, boot means boot and
        // .zip means zip; an .img with neither word, or any other extension, yields null.
        assertEquals("recovery", Flasher.detectFileType("twrp-3.0.2-0-hammerhead.img"));
        assertEquals("boot", Flasher.detectFileType("Boot-r50.IMG"));
        assertEquals("zip", Flasher.detectFileType("gapps.ZIP"));
        assertNull(Flasher.detectFileType("image.img"));
        assertNull(Flasher.detectFileType("notes.txt"));
    }
}
