/*
 * Restore counterpart of BackupRunnable, queued by restore(). The branch taken depends on
 * b.a.a.i.a(), and a failed branch leaves a localized message in errorMessage for FinishTask to
 * pass on. No isAvailable check runs here.
 */
package com.welnelin.flashify.backup;

import com.welnelin.flashify.App;
import com.welnelin.flashify.R;
import com.welnelin.flashify.core.CommandLog;
import com.welnelin.flashify.core.Flasher;

/**
 * Worker-thread restore: looks up the partition for the backup's label, then passes the backup to
 * restoreBackup.
 */
class RestoreRunnable implements Runnable {
    final AbstractBackupper owner;

    RestoreRunnable(AbstractBackupper backupper) {
        this.owner = backupper;
    }

    @Override
    public void run() {
        // Captured to detect a newer run by identity; both end steps are skipped once
        // owner.backupInfo has been replaced.
        BackupInfo backupInfo = this.owner.backupInfo;
        if (b.a.a.i.a()) {
            this.owner.partitionInfo = Flasher.findPartition(backupInfo.label);
            this.owner.restoreBackup(backupInfo);
        } else if (!b.a.a.i.a()) {
            CommandLog.log("No ROOT. Backup will not be made.");
            this.owner.errorMessage = App.context.getString(R.string.root_not_available);
        } else {
            CommandLog.log("ROOT, but no access. Backup will not be made.");
            this.owner.errorMessage = App.context.getString(R.string.root_not_given);
        }
        if (!this.owner.cancelled && backupInfo == this.owner.backupInfo) {
            this.owner.finishTask();
        }
        // tempFile is deleted even for a cancelled run, as long as this run is still the current
        // one.
        if (this.owner.tempFile != null && backupInfo == this.owner.backupInfo) {
            this.owner.tempFile.delete();
        }
    }
}
