/*
 * Exercises the download screens reached from the Flash page menus and from the flash queue. Each
 * source gets listing pages, JSON lists and files written under SITE and served by SiteServer,
 * whose address reaches the app through flashify.servers. A test presses a menu row with menu(),
 * opens the started DownloadLinksActivity with open() and taps rows. It then reads the finished
 * screen's file with result() and the Flash page's confirmation with confirmedFile(). setUp sets
 * the device to hammerhead, empties SITE and the request log, and opens MainActivity; the server
 * is started once and shared by all tests.
 */
package com.welnelin.flashify;

import static com.welnelin.flashify.TestUtil.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBilling;
import com.welnelin.flashify.copy.ExtractZipTask;
import com.welnelin.flashify.downloads.DownloadItem;
import com.welnelin.flashify.downloads.DownloadLinksActivity;
import com.welnelin.flashify.downloads.PickDeviceActivity;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import replacement.SiteServer;

/**
 * J9-J12: the download lists, served by the replacement site server from pages and files written
 * here. The progress dialog measures speed by the clock: instrumenting its package puts it on
 * Robolectric's clock, which the test moves, and gives this class a sandbox of its own, so the
 * downloaders that read Build when they load see the device set here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.welnelin.flashify.dialogs")
public class DownloadsTest {

    /**
     * Created on the first setUp and kept for the whole class, so every test reaches the same
     * address; stopServer closes it after the last test.
     */
    static SiteServer server;
    /**
     * A served file's request path is its path under this folder with a leading slash, host name
     * first, as the request counts below compare.
     */
    static final File SITE = new File(System.getProperty("java.io.tmpdir"), "sites");

    MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Device-specific lists pick their rows by this device name; one test switches it later.
        ShadowBuild.setDevice("hammerhead");
        if (server == null) {
            server = new SiteServer(SITE);
        }
        // Emptied so each test serves only the pages and files it writes itself.
        FileUtils.deleteDirectory(SITE);
        // The request counts asserted later assume an empty log at the start of each test.
        server.requests().clear();
        // Set before GappsDownloader loads: it resolves its address once.
        System.setProperty("flashify.servers", server.address());
        resetDevice();
        partition("boot", new byte[1 << 20]);
        partition("recovery", new byte[1 << 20]);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Premium and the servers property are process-wide, so each test undoes them.
        InAppBilling.setPurchased("premium", false);
        System.clearProperty("flashify.servers");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void twrpListsChecksAndHandsBackItsImages() throws Exception {
        // 64 << 10 is 65,536 zero bytes, written twice under two names.
        byte[] img = new byte[64 << 10];
        byte[] recoveryImg = "recovery image".getBytes();
        byte[] zip = zip("recovery.img", recoveryImg);
        String dir = "dl.twrp.me/hammerhead/";
        write(dir + "twrp-2.8.6.0-hammerhead.img", img);
        write(dir + "twrp-2.8.7.0-hammerhead.img", img);
        write(dir + "twrp-2.8.7.1-hammerhead.zip", zip);
        // The middle row advertises the MD5 of a single zero byte, which can't match its
        // 65,536-byte file, so tapping it takes the corrupted-download path.
        write(dir + "index.html", "<html><body>"
                + twrpRow("twrp-2.8.6.0-hammerhead.img", md5(img))
                + twrpRow("twrp-2.8.7.0-hammerhead.img", md5(new byte[1]))
                + twrpRow("twrp-2.8.7.1-hammerhead.zip", md5(zip)) + "</body></html>");

        // Row 1 of the recovery menu opens the list of type twrp.
        IntentForResult started = menu(R.id.chooseRecovery, 1);
        assertEquals("twrp", started.intent.getStringExtra("type"));
        DownloadLinksActivity links = open(started.intent);
        ListView list = links.findViewById(android.R.id.list);
        // Newest version first, with zips marked (zip); position 2 is therefore the oldest image,
        // 2.8.6.0.
        assertEquals("TWRP 2.8.7.1 (zip)|TWRP 2.8.7.0|TWRP 2.8.6.0|", titles(list));
        assertEquals(md5(img), item(list, 2).getMd5sum());

        // The progress shows while the image comes, a second apart on the clock.
        list.performItemClick(null, 2, 2);
        AlertDialog progress = latestDialog();
        assertEquals("Downloading...", shadowOf(progress).getTitle().toString());
        TextView percentage = progress.findViewById(R.id.textViewPercentage);
        // Up to 500 rounds until a percentage appears. An idle main looper means the download
        // thread hasn't posted yet, so the loop sleeps 10 ms. Otherwise it moves the clock a
        // second and runs one posted task, so each update sees time passing.
        for (int i = 0; i < 500 && percentage.getText().length() == 0; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(percentage.getText().toString().endsWith("%"));
        // The screen finishes with the downloaded file's path as its result.
        File file = result(links);
        assertEquals("twrp-2.8.6.0-hammerhead.img", file.getName());
        assertArrayEquals(img, FileUtils.readFileToByteArray(file));
        // Delivered to the Flash page, the same result names this file in the confirm dialog.
        assertEquals("twrp-2.8.6.0-hammerhead.img", confirmedFile(started, links));

        // A wrong MD5: the file is deleted and the user told.
        links = open(started.intent);
        ((ListView) links.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        waitFor(() -> "File is corrupted. Please download again.".equals(ShadowToast.getTextOfLatestToast()));
        // The bad download is removed from the folder the good one landed in.
        assertFalse(new File(file.getParentFile(), "twrp-2.8.7.0-hammerhead.img").exists());
        // The screen stays open so another item can be chosen.
        assertFalse(links.isFinishing());

        // Cancel closes the dialog; the download is neither checked nor returned.
        links = open(started.intent);
        ((ListView) links.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        progress = latestDialog();
        // The negative button cancels the download.
        click(progress, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(progress.isShowing());
        // Half a second lets the cancelled transfer stop, then the looper is drained; open() reset
        // the toasts, so null shows no checksum toast was posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(links.isFinishing());

        // A zip holding recovery.img: extract it.
        links = open(started.intent);
        ((ListView) links.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // The zip holds recovery.img, so the app offers to extract it.
        waitFor(() -> "Extract .img?".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        file = result(links);
        // The extracted image takes the zip's name with .img in place of .zip.
        assertEquals("twrp-2.8.7.1-hammerhead.img", file.getName());
        assertArrayEquals(recoveryImg, FileUtils.readFileToByteArray(file));
    }

    @Test
    public void philzDownloadsAgainAfterTheWaitAndOffersTheZip() throws Exception {
        String dir = "goo.im/devs/philz_touch/CWM_Advanced_Edition/hammerhead/";
        // One zip of 100 zero bytes serves both versions.
        byte[] zip = zip("recovery.img", new byte[100]);
        StringBuilder page = new StringBuilder("<html><body>");
        for (String v : new String[]{"6.48.4", "6.57.9"}) {
            String name = "philz_touch_" + v + "-hammerhead.zip";
            write(dir + name, zip);
            // Each listing entry is a link to the file followed by a pre block with its MD5 and
            // name.
            page.append("<a href=\"/devs/philz_touch/CWM_Advanced_Edition/hammerhead/").append(name)
                    .append("\">").append(name).append("</a><pre>").append(md5(zip)).append("  ")
                    .append(name).append("</pre>");
        }
        write(dir + "index.html", page + "</body></html>");

        IntentForResult started = menu(R.id.chooseRecovery, 3);
        DownloadLinksActivity links = open(started.intent);
        ListView list = links.findViewById(android.R.id.list);
        // Newest first, each marked as a zip.
        assertEquals("philz_touch_6.57.9-hammerhead.zip (zip)|philz_touch_6.48.4-hammerhead.zip (zip)|",
                titles(list));
        assertEquals(md5(zip), item(list, 0).getMd5sum());

        list.performItemClick(null, 0, 0);
        AlertDialog progress = latestDialog();
        // This source requests the file's path with a trailing slash, and the requests are counted
        // below.
        String path = "/" + dir + "philz_touch_6.57.9-hammerhead.zip/";
        // The first request gives a wait, counted down in the title from 13.
        waitFor(() -> "Preparing Download... 13".equals(shadowOf(progress).getTitle().toString()));
        assertEquals(1, Collections.frequency(server.requests(), path));
        // Running 13 s of clock ends the countdown; the file is then requested a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("Downloading...", shadowOf(progress).getTitle().toString());
        waitFor(() -> "Extract .img?".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
        assertEquals(2, Collections.frequency(server.requests(), path));
        // Declining extraction hands back the zip itself.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("philz_touch_6.57.9-hammerhead.zip", result(links).getName());
    }

    @Test
    public void extractedImageSitsBesideItsZipAndLeavesItWhole() throws Exception {
        byte[] image = bootImage(4096);
        byte[] archive = zip("recovery.img", image);
        // Pairs of zip name and expected image name: a .zip suffix becomes .img, and a name
        // without one gets .img added, so recovery gives recovery.img.
        String[][] names = {{"unzip-recovery.zip", "unzip-recovery.img"}, {"recovery", "recovery.img"}};
        for (String[] name : names) {
            File zipFile = new File(main.getCacheDir(), name[0]);
            FileUtils.writeByteArrayToFile(zipFile, archive);
            File[] extracted = new File[1];
            // The callback gets the extracted file or an error; it fires asynchronously, hence the
            // one-slot array and the wait.
            new ExtractZipTask(zipFile, main, (file, error) -> extracted[0] = file).execute("recovery.img");
            waitFor(() -> extracted[0] != null);
            assertEquals(name[1], extracted[0].getName());
            assertArrayEquals(image, FileUtils.readFileToByteArray(extracted[0]));
            // The archive must stay byte for byte as written.
            assertArrayEquals(archive, FileUtils.readFileToByteArray(zipFile));
        }
    }

    @Test
    public void cwmListsThisDeviceOrAllSortedAndFilters() throws Exception {
        // Each table row has a label and a file name; two rows are hammerhead builds, an .img and
        // a .zip.
        String[][] rows = {{"Nexus 7 (2013)", "touch-6.0.4.7-flo.img"}, {"Nexus 5", "6.0.4.5-hammerhead.img"},
                {"Galaxy Nexus", "6.0.4.7-maguro.img"}, {"Nexus 5", "touch-6.0.4.5-hammerhead.zip"}};
        StringBuilder page = new StringBuilder("<html><body><table>");
        for (String[] row : rows) {
            page.append("<tr><td>").append(row[0]).append("</td><td><a href=\"https://download2.")
                    .append("clockworkmod.com/recoveries/recovery-clockwork-").append(row[1])
                    .append("\">").append(row[1]).append("</a></td></tr>");
        }
        write("www.clockworkmod.com/rommanager/index.html", page + "</table></body></html>");

        // This device's .img and .zip builds carry their row's label, so the search filters them too.
        IntentForResult started = menu(R.id.chooseRecovery, 2);
        DownloadLinksActivity links = open(started.intent);
        ListView list = links.findViewById(android.R.id.list);
        // On hammerhead only its own two builds show, titled with their row's label.
        assertEquals("Nexus 5|Nexus 5|", titles(list));
        // The version is taken from the file name, with a touch- prefix shown as Touch after the
        // number.
        assertEquals("CWM 6.0.4.5 Touch", item(list, 1).getVersion());
        // Matching ignores case: nexus finds both Nexus 5 rows.
        links.onQueryTextChange("nexus");
        assertEquals(2, list.getAdapter().getCount());
        links.onQueryTextChange("galaxy");
        assertEquals(0, list.getAdapter().getCount());
        links.onQueryTextChange("");
        assertEquals(2, list.getAdapter().getCount());

        // A device with no rows of its own gets every row, sorted by label.
        ShadowBuild.setDevice("shamu");
        links = open(started.intent);
        list = links.findViewById(android.R.id.list);
        assertEquals("Galaxy Nexus|Nexus 5|Nexus 5|Nexus 7 (2013)|", titles(list));

        // J12: the search box filters and highlights; clearing it brings the list back.
        links.onQueryTextChange("NEXUS 5");
        assertEquals("Nexus 5|Nexus 5|", titles(list));
        Spanned title = (Spanned) title(list, 0);
        TextAppearanceSpan span = title.getSpans(0, title.length(), TextAppearanceSpan.class)[0];
        assertEquals(0, title.getSpanStart(span));
        // The highlight covers the matched text: NEXUS 5 is 7 characters, so the span runs from 0
        // to 7.
        assertEquals(7, title.getSpanEnd(span));
        links.onQueryTextChange("");
        assertEquals(4, list.getAdapter().getCount());

        // No connection.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // The socket closes when the try ends, leaving a port on which nothing listens; with no
        // active network either, opening the list can only fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("flashify.servers", "http://127.0.0.1:" + closed.getLocalPort());
        }
        open(started.intent);
        assertEquals("No connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noTwrpBuildOpensTheDevicePicker() throws Exception {
        // The About link is not a device, so the picker lists three, as asserted below.
        write("twrp.me/Devices/index.html", "<html><body><ul>"
                + "<li><a href=\"/Devices/LGNexus5/\">LG Nexus 5 (hammerhead)</a></li>"
                + "<li><a href=\"/Devices/AsusNexus72013Wi-Fi/\">Asus Nexus 7 2013 Wi-Fi (flo)</a></li>"
                + "<li><a href=\"/Devices/AsusNexus72013LTE/\">Asus Nexus 7 2013 LTE (deb)</a></li>"
                + "<li><a href=\"/about/\">About</a></li></ul></body></html>");
        byte[] img = new byte[2048];
        write("dl.twrp.me/flo/twrp-2.8.7.0-flo.img", img);
        // twrpRow always links into the hammerhead folder, so the row is rewritten for flo.
        write("dl.twrp.me/flo/index.html", "<html><body>" + twrpRow("twrp-2.8.7.0-flo.img", md5(img))
                .replace("/hammerhead/", "/flo/") + "</body></html>");

        DownloadLinksActivity links = open(menu(R.id.chooseRecovery, 1).intent);
        // There is no hammerhead build, so the list screen starts the device picker instead of
        // showing rows.
        IntentForResult pick = shadowOf(links).getNextStartedActivityForResult();
        assertEquals("twrp", pick.intent.getStringExtra("extra_type"));
        PickDeviceActivity picker = Robolectric.buildActivity(PickDeviceActivity.class, pick.intent)
                .setup().get();
        ListView devices = picker.findViewById(android.R.id.list);
        waitFor(() -> devices.getAdapter().getCount() > 0);
        assertEquals(3, devices.getAdapter().getCount());

        picker.onQueryTextChange("nexus 7");
        assertEquals("Asus Nexus 7 2013 Wi-Fi (flo)|Asus Nexus 7 2013 LTE (deb)|", titles(devices));
        // The filter highlights one stretch of the title.
        assertEquals(1, ((Spanned) title(devices, 1)).getSpans(0, 30, TextAppearanceSpan.class).length);
        picker.onQueryTextChange("");
        assertEquals(3, devices.getAdapter().getCount());
        // Filtering by flo leaves the Wi-Fi flo entry alone at position 0.
        picker.onQueryTextChange("flo");
        devices.performItemClick(null, 0, 0);
        assertEquals("https://dl.twrp.me/flo/",
                shadowOf(picker).getResultIntent().getStringExtra("extra_result_link"));

        // Returning the pick makes the list screen load that device's folder.
        shadowOf(links).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ListView list = links.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals("TWRP 2.8.7.0|", titles(list));
        list.performItemClick(null, 0, 0);
        assertEquals("twrp-2.8.7.0-flo.img", result(links).getName());
    }

    @Test
    public void francoKernelAndPremiumStockImages() throws Exception {
        // Stock images are for premium users.
        menu(R.id.chooseBoot, 2);
        // Without premium, row 2 of the boot menu stops at the premium dialog.
        assertEquals(main.getString(R.string.premium_feature), shadowOf(latestDialog()).getTitle().toString());

        // Franco kernels of this device and Android release (15), by version from the listing.
        byte[] kernel = bootImage(4096);
        // Three builds go in the device's folder for release 15; the list orders them by number,
        // r100, r20, r9, so position 1 is r20.
        for (String r : new String[]{"9", "100", "20"}) {
            write("203.0.113.10/Nexus5/15/boot-r" + r + ".img", kernel);
        }
        IntentForResult started = menu(R.id.chooseBoot, 1);
        DownloadLinksActivity links = open(started.intent);
        ListView list = links.findViewById(android.R.id.list);
        assertEquals("Franco Kernel r100|Franco Kernel r20|Franco Kernel r9|", titles(list));
        list.performItemClick(null, 1, 1);
        assertArrayEquals(kernel, FileUtils.readFileToByteArray(result(links)));
        assertEquals("boot-r20.img", confirmedFile(started, links));

        // A description becomes the title where present; otherwise the title is Stock Kernel or
        // Stock Recovery plus the build id from the file name.
        write("files.example/stock/hammerhead/versions.txt", "["
                + stock("hammerhead-boot-lmy48b.img", "\"description\":\"Android 5.1 (LMY48B)\",")
                + "," + stock("hammerhead-boot-krt16m.img", "")
                + "," + stock("hammerhead-recovery-lmy48b.img", "") + "]");
        InAppBilling.setPurchased("premium", true);
        // Reopened so the Flash page sees the purchase.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = open(menu(R.id.chooseBoot, 2).intent).findViewById(android.R.id.list);
        assertEquals("Stock Kernel krt16m|Android 5.1 (LMY48B)|", titles(list));
        list = open(menu(R.id.chooseRecovery, 4).intent).findViewById(android.R.id.list);
        // The recovery image is listed only under the recovery menu.
        assertEquals("Stock Recovery lmy48b|", titles(list));
    }

    @Test
    public void gappsFromTheZipMenuAndTheFlashQueue() throws Exception {
        byte[] zip = zip("system/app/a.apk", new byte[500]);
        StringBuilder json = new StringBuilder("[");
        for (String v : new String[]{"4.4 Full", "5.1 Mini", "5.1 Full"}) {
            String name = "gapps-" + v.replace(' ', '-') + ".zip";
            write("files.example/gapps/" + name, zip);
            // A comma goes before every entry but the first.
            json.append(json.length() > 1 ? "," : "").append("{\"description\":\"Gapps ").append(v)
                    .append("\",\"title\":\"").append(name).append("\",\"md5Checksum\":\"")
                    .append(md5(zip)).append("\",\"fileSize\":").append(zip.length).append("}");
        }
        write("files.example/gapps/gapps.txt", json + "]");

        IntentForResult started = menu(R.id.chooseZip, 1);
        DownloadLinksActivity links = open(started.intent);
        ListView list = links.findViewById(android.R.id.list);
        assertEquals("Gapps 5.1 Mini|Gapps 5.1 Full|Gapps 4.4 Full|", titles(list));
        list.performItemClick(null, 0, 0);
        File file = result(links);
        assertEquals("gapps-5.1-Mini.zip", confirmedFile(started, links));

        // The flash queue's install-zip menu: the file is there already, checked, not fetched again.
        FlashQueueActivity queue = Robolectric.buildActivity(FlashQueueActivity.class).setup().get();
        // The queue's add dialog, then its install-zip choice, start a download screen for a
        // result.
        queue.findViewById(R.id.add_command).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        shadowOf(latestDialog()).clickOnItem(1);
        started = shadowOf(queue).getNextStartedActivityForResult();
        links = open(started.intent);
        ((ListView) links.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        assertEquals(file, result(links));
        // There is one fetch in the whole test: the second tap found the file already there and
        // passing its MD5.
        assertEquals(1, Collections.frequency(server.requests(), "/files.example/gapps/gapps-5.1-Mini.zip"));
        AlertDialog before = latestDialog();
        shadowOf(queue).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(links).getResultIntent());
        // Confirming the install adds it to openrecoveryscript, which is written asynchronously,
        // hence the wait.
        click(nextDialog(before), DialogInterface.BUTTON_POSITIVE);
        File script = new File(RECOVERY_DIR, "openrecoveryscript");
        waitFor(() -> script.exists() && FileUtils.readFileToString(script, StandardCharsets.UTF_8)
                .contains("install " + file.getAbsolutePath()));
    }

    /** Presses a Flash page button and the menu row; returns the started download screen. */
    IntentForResult menu(int button, int row) {
        main.findViewById(button).performClick();
        shadowOf(latestDialog()).clickOnItem(row);
        // Row numbers are positions in the menu dialog that the button opens.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Opens the download screen and waits for its list, a toast or another screen. */
    static DownloadLinksActivity open(Intent intent) throws Exception {
        // Cleared first so a toast left by an earlier screen isn't taken for this one's.
        ShadowToast.reset();
        DownloadLinksActivity links = Robolectric.buildActivity(DownloadLinksActivity.class, intent)
                .setup().get();
        ListView list = links.findViewById(android.R.id.list);
        // Any of three outcomes ends the wait: rows loaded, a toast such as No connection., or
        // another screen started, as with the device picker.
        waitFor(() -> list.getAdapter().getCount() > 0 || ShadowToast.getTextOfLatestToast() != null
                || shadowOf(links).peekNextStartedActivityForResult() != null);
        return links;
    }

    /** Waits for the screen to finish with a file. */
    static File result(Activity links) throws Exception {
        waitFor(links::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(links).getResultCode());
        // The file's path travels as the data URI of the result intent.
        return new File(shadowOf(links).getResultIntent().getData().getPath());
    }

    /** Hands the download back to the Flash page; returns the file its confirm dialog names. */
    String confirmedFile(IntentForResult started, Activity links) throws Exception {
        AlertDialog before = latestDialog();
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(links).getResultIntent());
        // The dialog that follows the one showing before delivery is the confirmation naming the
        // file.
        return ((TextView) nextDialog(before).findViewById(R.id.textViewFile)).getText().toString();
    }

    static CharSequence title(ListView list, int row) {
        // Builds each row's view from the adapter, so titles can be read without the ListView
        // laying out its rows.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textViewTitle)).getText();
    }

    static String titles(ListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each title is followed by '|', so two rows read A|B|.
            titles.append(title(list, i)).append('|');
        }
        return titles.toString();
    }

    static DownloadItem item(ListView list, int row) {
        return (DownloadItem) list.getAdapter().getItem(row);
    }

    static String twrpRow(String name, String md5) {
        // Links to the file's .html page inside the hammerhead folder, with its MD5 in a span
        // after the link.
        return "<p><a href=\"https://dl.twrp.me/hammerhead/" + name + ".html\">" + name
                + "</a> <span>md5: " + md5 + "</span></p>";
    }

    static String stock(String name, String description) {
        // description must be empty or end in a comma, since it is spliced in just before
        // md5Checksum.
        return "{\"title\":\"" + name + "\"," + description + "\"md5Checksum\":\"" + md5(new byte[0])
                + "\",\"fileSize\":1}";
    }

    static void write(String path, Object content) throws Exception {
        File file = new File(SITE, path);
        // Byte arrays are written raw; anything else must be a String.
        if (content instanceof byte[]) {
            FileUtils.writeByteArrayToFile(file, (byte[]) content);
        } else {
            FileUtils.writeStringToFile(file, (String) content, StandardCharsets.UTF_8);
        }
    }

    static String md5(byte[] content) {
        return DigestUtils.md5Hex(content);
    }

    static byte[] zip(String entry, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the zip's central directory, so the bytes are complete only
        // after the try block.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(content);
        }
        return bytes.toByteArray();
    }
}
