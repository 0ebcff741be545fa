/*
 * Lists stock boot or recovery images for supported devices from a per-device server folder.
 * getBaseUrl looks up the device's folder by trying several build identifiers against a lazily
 * built map, and isStockSupported reports whether any of them matched. getStockImages downloads
 * that folder's versions.txt JSON array, keeps the entries whose title contains the requested
 * type, fills in a description when an entry has none, and sorts them with StockItemComparator.
 * getStockImages expects a supported device, since it appends to whatever getBaseUrl returns.
 */
package com.welnelin.flashify.downloads;

import android.os.Build;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.welnelin.flashify.core.CommandLog;
import com.welnelin.flashify.core.NetworkUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockImageDownloader {

    private static OkHttpClient client = new OkHttpClient();

    private static HashMap<String, String> urlMap;

    /**
     * The identifiers are tried in this order, all lowercased, and the first one with a map entry
     * picks the folder.
     */
    private static final String[] deviceKeys = new String[] {
            Build.DEVICE.toLowerCase(Locale.US),
            Build.BOARD.toLowerCase(Locale.US),
            Build.PRODUCT.toLowerCase(Locale.US),
            Build.MODEL.toLowerCase(Locale.US)
    };

    /**
     * Parse and return images
     */
    public static List<DownloadItem> getStockImages(String imageType)
            throws IOException {
        initUrlMap();
        String baseUrl = getBaseUrl();
        String url = baseUrl + "versions.txt";

        Request request = new Request.Builder().url(NetworkUtils.resolveUrl(url)).build();
        // This is a blocking request, and the whole body is read as text before parsing.
        String body = client.newCall(request).execute().body().string();

        try {
            JSONArray json = new JSONArray(body);

            List<DownloadItem> images = new LinkedList<>();

            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject jObj = json.getJSONObject(i);

                    System.out.println("Got: " + jObj);

                    String filename = jObj.getString("title");

                    System.out.println("Title matches: " +
                            filename.matches("(.*-)(.*)(-)(.*)(\\.img)"));

                    // Only keep images of the requested type
                    if (filename.contains(imageType)) {
                        // The match is a substring test on the title, so "boot" keeps any filename
                        // containing it.
                        String description = null;
                        if (jObj.has("description")) {
                            description = jObj.getString("description");
                        }

                        if (description == null) {
                            // Any type other than boot is labelled Recovery. The label takes the
                            // part after the last hyphen, so recovery-shamu-5.1.1.img gives Stock
                            // Recovery 5.1.1; with no match the title is used whole.
                            String type = "Recovery";
                            if (imageType.equals("boot")) {
                                type = "Kernel";
                            }

                            description = "Stock " + type + " " +
                                    filename.replaceFirst("(.*-)(.*)(-)(.*)(\\.img)",
                                            "$4");
                        }
                        String md5 = jObj.getString("md5Checksum");
                        String link = baseUrl + filename;
                        long filesize = jObj.getLong("fileSize");

                        images.add(new DownloadItem(link, filename, description,
                                md5, filesize));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(images, new StockItemComparator());

            return images;
        } catch (JSONException e) {
            // Only a body that is not a JSON array fails the whole call.
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    public static boolean isStockSupported() {
        CommandLog.log("Is Stock Supported?");
        initUrlMap();
        return getBaseUrl() != null;
    }

    private static void initUrlMap() {
        if (urlMap == null) {
            urlMap = new HashMap<String, String>();

            urlMap.put("maguro", "https://files.example/stock/" +
                    "maguro/");

            urlMap.put("toro", "https://files.example/stock/" +
                    "toro/");

            urlMap.put("toroplus", "https://files.example/stock/" +
                    "toroplus/");

            // Some codenames share a folder: tuna uses maguro's, and flounder uses volantis's.
            urlMap.put("tuna", "https://files.example/stock/" +
                    "maguro/");

            urlMap.put("mako", "https://files.example/stock/" +
                    "mako/");

            urlMap.put("hammerhead", "https://files.example/stock/" +
                    "hammerhead/");

            urlMap.put("grouper", "https://files.example/stock/" +
                    "grouper/");

            urlMap.put("tilapia", "https://files.example/stock/" +
                    "tilapia/");

            urlMap.put("flo", "https://files.example/stock/" +
                    "flo/");

            urlMap.put("deb", "https://files.example/stock/" +
                    "deb/");

            urlMap.put("manta", "https://files.example/stock/" +
                    "manta/");

            urlMap.put("shamu", "https://files.example/stock/" +
                    "shamu/");

            urlMap.put("volantis", "https://files.example/stock/" +
                    "volantis/");
            urlMap.put("flounder", "https://files.example/stock/" +
                    "volantis/");
        }
    }

    private static String getBaseUrl() {
        initUrlMap();

        String url = null;
        // The loop stops at the first key found, so DEVICE wins over BOARD, PRODUCT and MODEL. It
        // returns null when none match, which isStockSupported reports as unsupported.
        for (String deviceKey : deviceKeys) {
            url = urlMap.get(deviceKey);
            CommandLog.log("Url for " + deviceKey + " is " + url);
            if (url != null) {
                break;
            }
        }

        return url;
    }
}
