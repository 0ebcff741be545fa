/*
 * Receives getRestoreList's result on the handler thread through ListDelivery.
 */
package com.welnelin.flashify.backup;

import java.util.List;

public interface ListCallback {
    void onBackupsLoaded(List<BackupInfo> list);
}
