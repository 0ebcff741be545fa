/*
 * Executor job for backup(): when the destination is available and b.a.a.i.a() is true, it dumps
 * the partition and passes it to writeBackup. Otherwise it records a localized error, and it ends
 * by reporting through finishTask.
 */
package com.welnelin.flashify.backup;

import com.welnelin.flashify.App;
import com.welnelin.flashify.R;
import com.welnelin.flashify.core.CommandLog;

class BackupRunnable implements Runnable {
    final AbstractBackupper owner;
    final String label;
    final String path;

    BackupRunnable(AbstractBackupper backupper, String label, String path) {
        this.owner = backupper;
        this.label = label;
        this.path = path;
    }

    @Override
    public void run() {
        // Captured so the end check can see whether backup() has since replaced owner.backupInfo;
        // a replaced or cancelled run reports nothing.
        BackupInfo backupInfo = this.owner.backupInfo;
        if (!this.owner.isAvailable()) {
            // Not signed in yet: the page hears this and replays the backup after the login.
            this.owner.errorMessage = App.context.getString(R.string.login_required);
        } else if (b.a.a.i.a()) {
            this.owner.backupPartition(this.label);
            if (this.owner.errorMessage == null) {
                this.owner.writeBackup(this.path, this.label);
            }
            // Deletes the dump whether or not writeBackup ran; backupPartition assigns tempFile on
            // its first line, before any failure.
            this.owner.tempFile.delete();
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
    }
}
