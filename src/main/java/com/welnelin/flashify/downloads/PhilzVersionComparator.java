/*
 * Sorts download items by version string in reverse lexicographic order, character by character,
 * for PhilzTouchDownloader's file lists, so "6.59" comes before "6.41".
 */
package com.welnelin.flashify.downloads;

import java.util.Comparator;

final class PhilzVersionComparator implements Comparator {

    public int compareVersionsDescending(DownloadItem o1,
            DownloadItem o2)
    {
        String version1 = o1.getVersion();
        String version2 = o2.getVersion();

        return -version1.compareTo(version2);
    }

    @Override
    public int compare(Object obj1,
            Object obj2)
    {
        return compareVersionsDescending((DownloadItem)obj1, (DownloadItem)obj2);
    }

}
