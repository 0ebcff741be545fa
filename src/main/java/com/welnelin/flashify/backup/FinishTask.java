package com.welnelin.flashify.backup;

/**
 * Closes both dialogs, then reports to resultListener in mode 0. Any other mode reports to
 * secondaryListener, and restore uses mode 1.
 */
class FinishTask implements Runnable {
    final AbstractBackupper owner;

    FinishTask(AbstractBackupper backupper) {
        this.owner = backupper;
    }

    @Override
    public void run() {
        ResultListener resultListener;
        // Both calls only post further tasks, so onResult runs before the dialogs actually close.
        this.owner.dismissDialog();
        this.owner.closeProgress();
        if (this.owner.mode == 0) {
            resultListener = this.owner.resultListener;
        } else {
            resultListener = this.owner.secondaryListener;
        }
        if (resultListener != null) {
            resultListener.onResult(this.owner.errorMessage, this.owner.backupInfo);
        }
    }
}
