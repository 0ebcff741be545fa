/*
 * Orders download items by description, ignoring case, so a fallback list reads alphabetically;
 * compare casts both arguments to DownloadItem.
 */
package com.welnelin.flashify.downloads;

import java.util.Comparator;

final class DescriptionComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return this.compareByDescription((DownloadItem) o1, (DownloadItem) o2);
    }

    public int compareByDescription(DownloadItem downloadItem1, DownloadItem downloadItem2) {
        return downloadItem1.mDescription.compareToIgnoreCase(downloadItem2.mDescription);
    }
}
