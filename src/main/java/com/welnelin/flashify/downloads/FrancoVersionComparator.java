/*
 * Orders Franco Kernel download items newest first by the number after "Franco Kernel r";
 * FrancoKernelDownloader uses it to sort its list.
 */
package com.welnelin.flashify.downloads;

import java.util.Comparator;

final class FrancoVersionComparator implements Comparator {

	/**
	 * Higher version number -> smaller integer value
	 */
	public int compareVersions(DownloadItem o1,
							   DownloadItem o2)
	{
		String version1 = o1.getVersion();
		String version2 = o2.getVersion();

		// Strip off "Franco Kernel r" from version
		String number1 = version1.replaceFirst("(Franco Kernel r)(\\d+)", "$2");
		String number2 = version2.replaceFirst("(Franco Kernel r)(\\d+)", "$2");

		int result;

		try {
			int numVersion1 = Integer.parseInt(number1);
			int numVersion2 = Integer.parseInt(number2);

			// The difference is reversed, so r201 against r199 gives 199 - 201 = -2 and r201 sorts
			// first.
			result = numVersion2 - numVersion1;
		} catch (Exception e) {
			// When either number is not all digits, the full version strings are compared in
			// reverse lexicographic order instead.
			result = version2.compareTo(version1);
		}

		return result;
	}

	@Override
	public int compare(Object obj1,
					   Object obj2)
	{
		return compareVersions((DownloadItem) obj1, (DownloadItem) obj2);
	}

}
