package com.welnelin.flashify.backup;

/**
 * Closes both dialogs, then reports to backupListener in mode 0. Any other mode reports to
 * restoreListener, and restore uses mode 1.
 */
class FinishTask implements Runnable {
    final AbstractBackupper owner;

    FinishTask(AbstractBackupper backupper) {
        this.owner = backupper;
    }

    @Override
    public void run() {
        ResultListener listener;
        // Both calls only post further tasks, so onResult runs before the dialogs actually close.
        this.owner.dismissDialog();
        this.owner.closeProgress();
        if (this.owner.mode == 0) {
            listener = this.owner.backupListener;
        } else {
            listener = this.owner.restoreListener;
        }
        if (listener != null) {
            listener.onResult(this.owner.errorMessage, this.owner.backupInfo);
        }
    }
}
