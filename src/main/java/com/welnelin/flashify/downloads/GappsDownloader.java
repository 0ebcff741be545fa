/*
 * Fetches a JSON array listing GApps packages from a fixed server folder and turns each entry into
 * a DownloadItem linked to a file in that folder. The result is sorted by description in reverse
 * order.
 */
package com.welnelin.flashify.downloads;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.welnelin.flashify.core.NetworkUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GappsDownloader {

	private static OkHttpClient httpClient = new OkHttpClient();

	private static String baseUrl =
			"https://files.example/gapps/";

	private static String gappsUrl = baseUrl + "gapps.txt";

	/**
	 * The request is built once, when the class loads, so gappsUrl is resolved only at that point.
	 */
	private static final Request gappsRequest =
			new Request.Builder().url(NetworkUtils.resolveUrl(gappsUrl)).build();

	/**
	 * Parse gapps and return it
	 */
	public static List<DownloadItem> getGapps() throws IOException {
		String body = httpClient.newCall(gappsRequest).execute().body().string();

		try {
			JSONArray json = new JSONArray(body);

			List<DownloadItem> gapps = new LinkedList<>();

			for (int i = 0; i < json.length(); i++) {
				// An entry lacking description, title, md5Checksum or fileSize is logged and
				// skipped, and the other entries still load.
				try {
					JSONObject jObj = json.getJSONObject(i);

					String description = jObj.getString("description");
					String filename = jObj.getString("title");
					String md5 = jObj.getString("md5Checksum");
					String link = baseUrl + filename;
					long filesize = jObj.getLong("fileSize");

					gapps.add(new DownloadItem(link, filename, description, md5,
							filesize));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			Collections.sort(gapps, new GappsDescriptionComparator());

			return gapps;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IOException(e);
		}
	}
}
