/*
 * Sorts download items by description in reverse lexicographic order, so Stock Recovery 5.1.1
 * comes before Stock Recovery 5.0.1. It falls back to version only when the first item has no
 * description.
 */
package com.welnelin.flashify.downloads;

import java.util.Comparator;

final class StockItemComparator implements Comparator {

	public int compareItems(DownloadItem o1,
                            DownloadItem o2)
	{
        if (o1.getDescription() != null) {
            return -o1.getDescription().compareTo(o2.getDescription());
        } else {
            return -o1.getVersion().compareTo(o2.getVersion());
        }
    }

	@SuppressWarnings("unchecked")
	@Override
	public int compare(Object obj1,
			           Object obj2)
	{
		return compareItems((DownloadItem)obj1, (DownloadItem)obj2);
	}

}
