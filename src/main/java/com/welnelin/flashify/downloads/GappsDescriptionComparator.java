/*
 * Sorts download items by description in reverse lexicographic order, so "b" comes before "a";
 * GappsDownloader always supplies non-null descriptions.
 */
package com.welnelin.flashify.downloads;

import java.util.Comparator;

final class GappsDescriptionComparator implements Comparator {

	public int compareDescriptions(DownloadItem o1,
								   DownloadItem o2)
	{
		String name1 = o1.getDescription();
		String name2 = o2.getDescription();

		return -name1.compareTo(name2);
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object obj1,
					   Object obj2)
	{
		return compareDescriptions((DownloadItem) obj1, (DownloadItem) obj2);
	}

}
