/*
 * Scrapes TWRP web pages to build lists of DownloadItem entries: one for the device index, and one
 * for the recovery files of a single device. Both paths fetch HTML through a shared OkHttp client
 * and parse it with Jsoup. When no device link is given, listDownloads works out this phone's
 * codename from Build.DEVICE or Build.MODEL through a lazily built alias table. listDownloads then
 * filters links by file type, pulls an MD5 from nearby text and sorts the results by version,
 * highest first.
 */
package com.welnelin.flashify.downloads;

import android.os.Build;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.welnelin.flashify.core.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TwrpDownloader {
    /**
     * Matches exactly four single-digit numbers joined by dots, such as 3.0.2.0. When a file name
     * has no such run, replaceFirst leaves the name unchanged.
     */
    static String versionPattern = "(.*)(\\d{1}\\.\\d{1}\\.\\d{1}\\.\\d{1})(.*)";// second group holds the version
    /**
     * Stays null until initDeviceAliases first runs; only getDeviceCodename reads it.
     */
    private static HashMap<String, String> deviceAliases;

    /**
     * Lowercased with Locale.US so the lookup against the lowercase alias keys does not depend on
     * the device locale.
     */
    private static final String deviceName = Build.DEVICE.toLowerCase(Locale.US);
    private static final String modelName = Build.MODEL.toLowerCase(Locale.US);
    /**
     * One client is reused for every fetch.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Resolves the link through NetworkUtils, runs the request with the blocking execute() on the
     * calling thread, and returns the whole response body as a string.
     */
    private static String fetch(String link) throws IOException {
        Request request = new Request.Builder().url(NetworkUtils.resolveUrl(link)).build();
        return httpClient.newCall(request).execute().body().string();
    }

    /**
     * Each matching anchor becomes an item whose mVersion holds the full display text and whose
     * mLink points at that codename's download folder.
     */
    public static List<DownloadItem> listDevices() throws IOException {
        String html = fetch("https://twrp.me/Devices/");
        Document doc = Jsoup.parse(html);

        // Keeps only anchors whose own text contains a parenthesised part.
        Elements elements = doc.select("a:matchesOwn(.*\\(.*\\))");
        List<DownloadItem> devices = new LinkedList<>();
        for (Element e : elements) {
            String deviceString = e.ownText();
            String codeName = deviceString.replaceFirst("(.*\\()(.*)(\\))", "$2");
            DownloadItem item = new DownloadItem();
            item.mVersion = deviceString;
            item.mLink = "https://dl.twrp.me/" + codeName + "/";
            devices.add(item);
        }
        return devices;
    }

    /**
     * With an explicit device link, both file types are always listed and the img/zip flags are
     * ignored. Otherwise the flags choose which types to keep.
     */
    public static List<DownloadItem> listDownloads(boolean img, boolean zip, String deviceLink) throws IOException {
        String link;
        if (TextUtils.isEmpty(deviceLink)) {
            // only download for your own device
            link = "https://dl.twrp.me/" + getDeviceCodename();
        } else {
            link = deviceLink;
            img = true;
            zip = true;
        }
        Document doc;
        try {
            String html = fetch(link);
            doc = Jsoup.parse(html);
        } catch (HttpStatusException ex) {
            // A 404 yields an empty list so a device without a page shows no downloads; any other
            // status propagates to the caller.
            ex.printStackTrace();
            if (ex.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return new LinkedList<DownloadItem>();
            } else {
                throw ex;
            }
        }
        Elements elements = doc.select("a");

        List<DownloadItem> downloads = new LinkedList<>();
        for (Element e : elements) {
            if (!e.hasAttr("href")) {
                continue;
            }
            // Keeps a link only if its href contains "twrp" and has a requested extension. For
            // example, with img=true and zip=false, an href containing ".zip" but not ".img" is
            // skipped.
            if (!(img && e.attr("href").contains(".img") || zip && e.attr("href").contains(".zip")) || !e.attr("href").contains("twrp")) {
                continue;
            }
            // Drops the first ".html" match from the href before it is used as the download URL.
            String downloadUrl = e.attr("href").replaceFirst(".html", "");
            String[] parts = downloadUrl.split("/");
            String name = "TWRP ";
            name += parts[parts.length - 1].replaceFirst(versionPattern, "$2");
            if (downloadUrl.contains(".zip")) {
                name += " (zip)";
            }

            String md5sum = null;
            // Looks among the link's parent and its descendants for an element whose own text
            // mentions md5. If 32 lowercase hex characters are found there, only they are kept;
            // otherwise the whole text stays.
            Elements aux = e.parent().select("*:containsOwn(md5)");
            if (aux != null && aux.size() > 0) {
                Element el = aux.first();
                if (el != null) {
                    md5sum = el.text();
                }
                if (md5sum != null && md5sum.matches("(.*)([0-9a-f]{32})(.*)")) {
                    md5sum = md5sum.replaceFirst("(.*)([0-9a-f]{32})(.*)", "$2");
                }
            }

            DownloadItem item = new DownloadItem(downloadUrl, name, md5sum);
            // Duplicates are judged by DownloadItem.equals. A later duplicate that carries an MD5
            // replaces the earlier entry; otherwise the first one seen is kept.
            if (downloads.contains(item) && item.getMd5sum() != null) {
                downloads.remove(item);
                downloads.add(item);
            } else if (!downloads.contains(item)) {
                downloads.add(item);
            }
        }
        // order the list by version, newest first
        Collections.sort(downloads, new Comparator() {

            public int compareVersions(DownloadItem i1, DownloadItem i2) {
                // Negating the natural order of getVersion puts the highest version first.
                return -i1.getVersion().compareTo(i2.getVersion());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareVersions((DownloadItem) o1, (DownloadItem) o2);
            }
        });
        return downloads;
    }

    // maps weird product names to official codenames
    private static void initDeviceAliases() {
        // The table is filled only on the first call and reused after that.
        if (deviceAliases == null) {
            deviceAliases = new HashMap<>();
            // Keys are lowercase because they are compared against the lowercased device and model
            // names; keys with spaces serve model names.
            deviceAliases.put("lg-d800", "g2att");
            deviceAliases.put("lg-d803", "g2bell");
            deviceAliases.put("lg-d802", "g2d802");
            deviceAliases.put("lg-d805", "g2d802");
            deviceAliases.put("lg-f320s", "g2f320s");
            deviceAliases.put("lg-f320k", "g2kor");
            deviceAliases.put("lg-ls980", "g2spr");
            deviceAliases.put("lg-d801", "g2tmo");
            deviceAliases.put("lg-vs980", "g2vzw");
            deviceAliases.put("vs980 4g", "g2vzw");

            deviceAliases.put("d800", "g2att");
            deviceAliases.put("d803", "g2bell");
            deviceAliases.put("d802", "g2d802");
            deviceAliases.put("f320s", "g2f320s");
            deviceAliases.put("f320k", "g2kor");
            deviceAliases.put("ls980", "g2spr");
            deviceAliases.put("d801", "g2tmo");
            deviceAliases.put("vs980", "g2vzw");
            deviceAliases.put("htc_m8wl", "m8_whl");
            deviceAliases.put("m8whl", "m8_whl");
            deviceAliases.put("htc_m8whl", "m8_whl");
            deviceAliases.put("htc_m8", "m8");
            deviceAliases.put("htc one_m8", "m8");
            deviceAliases.put("htc_one_m8", "m8");
            deviceAliases.put("htc_m7", "m7");
            deviceAliases.put("m7wlv", "m7vzw");
            deviceAliases.put("m0", "i9300");
            deviceAliases.put("gt-i9300", "i9300");
            deviceAliases.put("jflte", "jfltexx");
            deviceAliases.put("gt-i9505", "jfltexx");
            deviceAliases.put("gt-i9500", "i9500");
            deviceAliases.put("ja3g", "i9500");
            deviceAliases.put("a0001", "bacon");
            deviceAliases.put("lg-d850", "d850");
            deviceAliases.put("lg-d851", "d851");
            deviceAliases.put("lg-d852", "d852");
            deviceAliases.put("lg-d852g", "d852g");
            deviceAliases.put("lg-d855", "d855");
            deviceAliases.put("lg-f400", "f400");
            deviceAliases.put("lg-ls990", "ls990");
            deviceAliases.put("lgls990", "ls990");
            deviceAliases.put("mondrianwifi", "mondrianwifiue");
            deviceAliases.put("kltespr", "klte");
        }
    }

    // returns our device's codename
    private static String getDeviceCodename() {
        initDeviceAliases();
        // Tries the device name first, then the model name. If neither is listed, it falls back to
        // Build.DEVICE in its original case.
        String codeName = deviceAliases.get(deviceName);
        if (codeName == null) {
            codeName = deviceAliases.get(modelName);
            if (codeName == null) {
                codeName = Build.DEVICE;
            }
        }
        return codeName;
    }
}
