/*
 * Holds one device-list load: the found downloads, or the IOException that stopped it.
 */
package com.welnelin.flashify.downloads;

import java.util.List;

public class RecoveryListResult {
    public List<DownloadItem> downloads;
    public Exception error;
}
