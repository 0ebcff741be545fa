/*
 * Scrapes the goo.im PhilZ Touch recovery pages. listDevices reads the top-level folder into one
 * item per device folder, and getDownloads reads one device folder into recovery files, with any
 * MD5 shown beside them. resolveDeviceName maps the phone's build codename or model onto the
 * server's folder name through a lazily built alias map plus two substring rules. Both pages are
 * parsed by selecting links whose href starts with the CWM_Advanced_Edition path, and getDownloads
 * sorts its result with PhilzVersionComparator.
 */
package com.welnelin.flashify.downloads;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import com.welnelin.flashify.core.NetworkUtils;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PhilzTouchDownloader {

    /**
     * Both names are read once at class load and lowercased and trimmed, so they match the alias
     * keys.
     */
    final private static String deviceName = Build.DEVICE.toLowerCase(Locale.US).trim();
    final private static String modelName = Build.MODEL.toLowerCase(Locale.US).trim();

    private static HashMap<String, String> deviceAliases;

    static String filenamePattern = "(philz_touch_)(.*)(-.*)";

    public static List<DownloadItem> listDevices() throws IOException {
        Document doc = Jsoup.connect(NetworkUtils.resolveUrl("https://goo.im/devs/philz_touch/CWM_Advanced_Edition/"))
                .followRedirects(true)
                .timeout(50000)
                .get();

        Elements files = doc.select("[href^=/devs/philz_touch/CWM_Advanced_Edition/]");

        List<DownloadItem> ret = new LinkedList<>();

        for (Element f : files) {
            String fname = f.attr("href");
            if (fname != null) {
                // The version is the last path segment. For example, href
                // /devs/philz_touch/CWM_Advanced_Edition/m8 gives version m8 and a link to that
                // folder with a trailing slash.
                String[] arr = fname.split("/");
                String version = arr[arr.length - 1];

                DownloadItem item = new DownloadItem();
                item.mVersion = version;
                item.mLink = "https://goo.im/devs/philz_touch/CWM_Advanced_Edition/" + version + "/";
                ret.add(item);
            }
        }

        return ret;
    }

    /**
     * Return the recovery downloads for this device, or for serverPath when it is given
     *
     * @return a list of downloads, empty if the device folder does not exist
     */
    public static List<DownloadItem> getDownloads(boolean showImg,
            boolean showZip, String serverPath) throws IOException {
        Document doc;
        String link = serverPath;

        // With no serverPath, the folder comes from resolveDeviceName. An explicit path shows both
        // .img and .zip files, whatever the flags say.
        if (TextUtils.isEmpty(serverPath)) {
            link = "https://goo.im/devs/philz_touch/CWM_Advanced_Edition/" +
                    resolveDeviceName() + "/";
        } else {
            showImg = true;
            showZip = true;
        }

        try {
            doc = Jsoup.connect(NetworkUtils.resolveUrl(link)).followRedirects(true)
                    .timeout(50000)
                    .get();
        } catch (HttpStatusException e) {
            e.printStackTrace();
            // A missing device folder means there are no builds, so a 404 gives an empty list;
            // other HTTP errors still propagate.
            if (e.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return new LinkedList<>();
            } else {
                throw e;
            }
        }

        Elements files = doc.select("[href^=/devs/philz_touch/CWM_Advanced_Edition/]");

        List<DownloadItem> ret = new LinkedList<>();

        for (Element f : files) {
            if (!f.hasAttr("href")) continue;

            if ((showImg && f.attr("href").endsWith(".img"))
                    || ((showZip && f.attr("href").endsWith(".zip")))) {
                String url = f.attr("href");
                String[] arr = url.split("/");
                String filename = arr[arr.length - 1];
                // The URL is rebuilt from the last two segments. For example, href ending
                // CWM_Advanced_Edition/m8/philz_touch_6.48.4-m8.zip gives folder m8 and that
                // filename, with a trailing slash added.
                String fullUrl = "https://goo.im/devs/philz_touch/CWM_Advanced_Edition/" +
                        arr[arr.length - 2] + "/" + filename + "/";
                String title = url.endsWith(".zip") ? filename + " (zip)" : filename;

                // Find MD5
                Elements md5List = doc.select("*:matchesOwn((.*)([0-9a-f]{32})" +
                        "(.*)(" + arr[arr.length - 1] + ")(.*))");
                // The selector picks elements whose own text holds a 32-character lowercase hex
                // run followed later by the filename. The first such element's text is cut down to
                // just the hex run, and with no match md5 stays null.
                String md5 = null;
                if (md5List != null && md5List.size() > 0) {
                    Element md5Elem = md5List.first();
                    if (md5Elem != null) {
                        md5 = md5Elem.text();
                    }

                    if (md5 != null && md5.matches("(.*)([0-9a-f]{32})(.*)")) {
                        md5 = md5.replaceFirst("(.*)([0-9a-f]{32})(.*)", "$2");
                    }
                }

                DownloadItem item = new DownloadItem(fullUrl, title, md5);
                // Duplicates are judged by DownloadItem.equals. An item already listed is replaced
                // only when the new one has an MD5, so a hashed entry wins over an earlier one
                // without a hash; the sort below makes the moved position irrelevant.
                if (ret.contains(item) && item.getMd5sum() != null) {
                    ret.remove(item);
                    ret.add(item);
                } else if (!ret.contains(item)) {
                    ret.add(item);
                }

                System.out.println("Adding: " + title + ", md5: " + md5 + ", link: " + fullUrl);
            }
        }

        Collections.sort(ret, new PhilzVersionComparator());

        return ret;
    }

    private static void initDeviceAliases() {

        if (deviceAliases == null) {
            deviceAliases = new HashMap<>();


            // Keys are lowercased codenames or models. Several keys may share one server folder,
            // as lg-d805 does with d802.
            deviceAliases.put("lg-d800", "d800");
            deviceAliases.put("lg-d803", "d803");
            deviceAliases.put("lg-d802", "d802");
            deviceAliases.put("lg-d805", "d802");
            deviceAliases.put("lg-f320s", "f320s");
            deviceAliases.put("lg-f320k", "f320k");
            deviceAliases.put("lg-ls980", "ls980");
            deviceAliases.put("lg-d801", "d801");

            deviceAliases.put("lg-vs980", "vs980");
            deviceAliases.put("vs980 4g", "vs980");

            // HTC One M8
            deviceAliases.put("htc_m8", "m8");
            deviceAliases.put("htc one_m8", "m8");
            deviceAliases.put("htc_one_m8", "m8");

            deviceAliases.put("m8whl", "m8spr");
            deviceAliases.put("htc_m8whl", "m8spr");

            deviceAliases.put("htc_m7", "m7");
            deviceAliases.put("m7wlv", "m7vzw");


            deviceAliases.put("m0", "i9300");
            deviceAliases.put("gt-i9300", "i9300");
            deviceAliases.put("jflte", "jfltexx");
            deviceAliases.put("gt-i9505", "jfltexx");
            deviceAliases.put("gt-i9500", "i9500");
            deviceAliases.put("ja3g", "i9500");

            deviceAliases.put("awifi070u", "awifi");
            deviceAliases.put("a0001", "bacon");


        }
    }

    private static String resolveDeviceName() {
        initDeviceAliases();
        // The lookup order is codename, then model, then the vs980 and i9505 substring rules. For
        // example, model LG-D805 becomes lg-d805 and maps to d802.
        String ret = deviceAliases.get(deviceName);
        if (ret == null) {
            ret = deviceAliases.get(modelName);
            if (ret == null) {
                if (modelName.contains("vs980") || deviceName.contains("vs980")) {
                    ret = "vs980";
                } else if (modelName.contains("i9505") || deviceName.contains("i9505")) {
                    ret = "jfltexx";
                } else {
                    // The fallback uses the raw Build.DEVICE, not the lowercased deviceName.
                    ret = Build.DEVICE;
                }
            }
        }
        return ret;
    }
}
