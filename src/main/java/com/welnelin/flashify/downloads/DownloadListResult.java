/*
 * Holds one load's items or error, with the device it was loaded for.
 */
package com.welnelin.flashify.downloads;

import java.util.List;

public class DownloadListResult {
    public List<DownloadItem> items;
    public Exception error;
    public String device;
}
