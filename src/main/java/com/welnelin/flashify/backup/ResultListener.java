/*
 * Receives errorMessage, null when no step recorded an error, and backupInfo from FinishTask on
 * the handler thread.
 */
package com.welnelin.flashify.backup;

public interface ResultListener {
    void onResult(String error, BackupInfo backupInfo);
}
