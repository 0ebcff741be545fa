/*
 * Scrapes the page at BASE_URL for recovery images and zips, and picks the ones that fit this
 * device. fetchDownloads reads every link ending in .img or .zip and builds a label from the
 * four-part version in the file name. It collects two lists: all such links, and those whose name
 * part after the version equals the device codename. getDeviceCodename resolves that codename from
 * the lowercased Build device and model names through a lazily built alias map. If no link fits
 * the device, the full list is returned sorted by description.
 */
package com.welnelin.flashify.downloads;

import android.os.Build;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import com.welnelin.flashify.core.NetworkUtils;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ClockworkModDownloads {

    /**
     * Maps lowercased device or model names to the codename used in file names; it stays null
     * until initDeviceAliases first runs.
     */
    private static HashMap<String, String> deviceAliases;

    static String FILE_NAME_PATTERN = "(.*\\d{1}-)(.*)(\\.img|\\.zip)";
    static String VERSION_PATTERN = "(.*)(\\d{1}\\.\\d{1}\\.\\d{1}\\.\\d{1})(.*)";
    private static String BASE_URL = "https://www.clockworkmod.com/rommanager";

    /**
     * Read once at class load, lowercased with Locale.US and trimmed, so they can match the
     * lowercase alias keys.
     */
    private static final String deviceName = Build.DEVICE.toLowerCase(Locale.US).trim();
    private static final String modelName = Build.MODEL.toLowerCase(Locale.US).trim();

    public static List<DownloadItem> fetchList() throws IOException {
        // The page is fetched, but no items are returned
        Connection connection = Jsoup.connect(NetworkUtils.resolveUrl(BASE_URL));
        Document doc = connection.get();
        return null;
    }

    /**
     * A true recovery flag lets .img links into the device list and a true kernel flag lets .zip
     * links in; the full list ignores both flags.
     */
    public static List<DownloadItem> fetchDownloads(boolean recovery, boolean kernel) throws IOException {
        String codeName = getDeviceCodename();

        Elements links = Jsoup.connect(NetworkUtils.resolveUrl(BASE_URL)).get().select("a");
        List<DownloadItem> deviceLinks = new LinkedList<>();
        List<DownloadItem> allLinks = new LinkedList<>();
        for (Element link : links) {
            if (link.hasAttr("href")) {
                String href = link.attr("href");
                // Only links ending in .img or .zip are considered; every other anchor is skipped.
                if (href == null || !(href.endsWith(".img") || href.endsWith(".zip"))) {
                    continue;
                }
                boolean onlyImg = href.endsWith(".img");
                boolean onlyZip = href.endsWith(".zip");
                String version = "CWM ";
                version += href.replaceFirst(VERSION_PATTERN, "$2");
                if (href.contains("touch")) {
                    version += " Touch";
                }
                // The label is the own text of the first child of the link's grandparent element,
                // so the page must give each link such a grandparent.
                String description = link.parent().parent().child(0).ownText();
                // The codename match is exact and case-sensitive against group 2 of
                // FILE_NAME_PATTERN.
                if (codeName.equals(href.replaceFirst(FILE_NAME_PATTERN, "$2"))) {
                    if ((onlyImg && recovery) || (onlyZip && kernel)) {
                        deviceLinks.add(new DownloadItem(href, version, description, null, 0));
                    }
                }

                // Every archive link goes into the fallback list, whatever the codename or flags.
                DownloadItem item = new DownloadItem();
                item.mLink = href;
                item.mVersion = version;
                item.mDescription = description;
                allLinks.add(item);


            }
        }
        // Sorting only matters when the fallback list is the one returned.
        if (deviceLinks.size() == 0) {
            Collections.sort(allLinks, new DescriptionComparator());
        }

        return deviceLinks.size() == 0 ? allLinks : deviceLinks;
    }

    private static void initDeviceAliases() {

        // Filled only on the first call; later calls reuse the same map.
        if (deviceAliases == null) {
            deviceAliases = new HashMap<String, String>();

            // Maps build device/model names to the codenames used in the file names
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
        }
    }

    /**
     * Tries the alias map by device name, then by model name, then substring checks for vs980 and
     * i9505. As a last resort it returns Build.DEVICE as reported, without lowercasing or
     * trimming. E.g. model "lg-d805" maps to "d802", and device "m0" maps to "i9300".
     */
    private static String getDeviceCodename() {
        initDeviceAliases();

        String codeName = null;
        // check if the device name is known in the list of aliases
        codeName = ClockworkModDownloads.deviceAliases.get(ClockworkModDownloads.deviceName);

        if (codeName == null) {
            // check if the model name is known in the list of aliases
            codeName = ClockworkModDownloads.deviceAliases.get(ClockworkModDownloads.modelName);
        }

        if (codeName == null) {
            if (ClockworkModDownloads.modelName.contains("vs980") || ClockworkModDownloads.deviceName.contains("vs980")) {
                codeName = "vs980";
            } else if (ClockworkModDownloads.modelName.contains("i9505") || ClockworkModDownloads.deviceName.contains("i9505")) {
                codeName = "jfltexx";
            } else {
                // if no alias exists, get the device codeName
                codeName = Build.DEVICE;
            }
        }
        return codeName;
    }
}
