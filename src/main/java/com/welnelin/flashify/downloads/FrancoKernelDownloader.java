/*
 * Finds downloadable Franco Kernel builds for the running device by scraping a directory listing.
 * A lazily built static map turns the lowercased device codename into a folder URL that also
 * carries the Android release. isSupported reports whether the device has an entry, and
 * getDownloads fetches that folder's HTML, keeps the .img and .zip links and sorts them newest
 * first with FrancoVersionComparator. Callers should check isSupported before getDownloads, since
 * the lookup there has no fallback.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FrancoKernelDownloader {

	/**
	 * Maps a codename to its folder URL; it stays null until initDeviceUrls runs, which both
	 * public methods call before reading it.
	 */
	private static HashMap<String, String> deviceUrls;

	public static boolean isSupported() {
		initDeviceUrls();

		return deviceUrls.get(Build.DEVICE.toLowerCase(Locale.US)) != null;
	}

	public static List<DownloadItem> getDownloads() throws IOException {
		List<DownloadItem> items = new LinkedList<>();
		initDeviceUrls();
		String baseUrl = deviceUrls.get(Build.DEVICE.toLowerCase(Locale.US));

		Document doc = Jsoup.connect(NetworkUtils.resolveUrl(baseUrl))
				.timeout(60000)
				.get();

		Elements kernels = doc.select("a");
		if (kernels != null) {
			for (Element k : kernels) {
				String href = k.attr("href");
				if (href != null && (href.endsWith(".img") ||
						href.endsWith(".zip")))
				{
					// Version is boot-rVERSION.img or boot-rVERSION.zip
					String version = "Franco Kernel r" +
							href.replaceFirst("(boot-r)(.*)(\\.img|\\.zip)", "$2");
					// The link treats the href as relative to the folder. For example, href
					// boot-r200.zip gives baseUrl plus boot-r200.zip and version Franco Kernel
					// r200, while a name not in the boot-r form is kept whole after the r.
					items.add(new DownloadItem(baseUrl + href,
							version, null));
				}
			}

			// The list is only sorted when there is more than one item to order.
			if (items.size() > 1) {
				Collections.sort(items, new FrancoVersionComparator());
			}
		}

		return items;
	}

	/**
	 * The major and minor release, "5.1" for "5.1.1"; a release named by one number ("15") whole.
	 */
	private static String getAndroidRelease() {
		return Build.VERSION.RELEASE.substring(0, Math.min(3, Build.VERSION.RELEASE.length()));
	}

	private static void initDeviceUrls() {
		if (deviceUrls == null) {
			// Every entry appends getAndroidRelease, so on release 5.1.1 the mako folder ends in
			// Nexus4/5.1/. The release is read once, when the map is first built. Several
			// codenames of one device share one folder.
			deviceUrls = new HashMap<>();

			// Galaxy Nexus
			deviceUrls.put("maguro", "http://203.0.113.10/GalaxyNexus/" +
					getAndroidRelease() + "/");
			deviceUrls.put("toro", "http://203.0.113.10/GalaxyNexus/" +
					getAndroidRelease() + "/");
			deviceUrls.put("toroplus", "http://203.0.113.10/GalaxyNexus/" +
					getAndroidRelease() + "/");
			deviceUrls.put("tuna", "http://203.0.113.10/GalaxyNexus/" +
					getAndroidRelease() + "/");

			// Nexus 4
			deviceUrls.put("mako", "http://203.0.113.10/Nexus4/" +
					getAndroidRelease() + "/");

			// Nexus 5
			deviceUrls.put("hammerhead", "http://203.0.113.10/Nexus5/" +
					getAndroidRelease() + "/");

			// Nexus 7
			deviceUrls.put("grouper", "http://203.0.113.10/Nexus7/" +
					getAndroidRelease() + "/");
			deviceUrls.put("tilapia", "http://203.0.113.10/Nexus7/" +
					getAndroidRelease() + "/");

			// Nexus 7 2013
			deviceUrls.put("flo", "http://203.0.113.10/Nexus7_2/" +
					getAndroidRelease() + "/");
			deviceUrls.put("deb", "http://203.0.113.10/Nexus7_2/" +
					getAndroidRelease() + "/");

			// Nexus 10
			deviceUrls.put("manta", "http://203.0.113.10/Nexus10/" +
					getAndroidRelease() + "/");

			// Nexus 6
			deviceUrls.put("shamu", "http://203.0.113.10/Nexus6/" +
					getAndroidRelease() + "/");

			// OnePlus One
			deviceUrls.put("bacon", "http://203.0.113.10/OnePlusOne/" +
					getAndroidRelease() + "/");
			deviceUrls.put("a0001", "http://203.0.113.10/OnePlusOne/" +
					getAndroidRelease() + "/");
		}
	}

}
