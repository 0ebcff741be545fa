/*
 * Receives the changed entries found by compareLists, with one method for each size relation
 * between the online and cached lists.
 */
package com.welnelin.flashify.backup;

import java.util.List;

public interface ComparisonListener {
    void onBackupsRemoved(List<BackupInfo> list);

    void onBackupsRefreshed(List<BackupInfo> list);

    void onBackupsChanged(List<BackupInfo> list);
}
