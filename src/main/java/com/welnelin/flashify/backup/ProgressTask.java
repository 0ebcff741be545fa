/*
 * Applies a transfer progress value on the handler thread. It is skipped once detach has cleared
 * activity; otherwise it is shown against backupInfo.size as the total.
 */
package com.welnelin.flashify.backup;

class ProgressTask implements Runnable {
    final AbstractBackupper owner;
    final long progress;

    ProgressTask(AbstractBackupper backupper, long progress) {
        this.owner = backupper;
        this.progress = progress;
    }

    @Override
    public void run() {
        if (this.owner.activity == null) {
            System.out.println("Progress: Not showing because is being destroyed");
        } else if (this.owner.transferDialog != null) {
            // Stored only when a dialog exists, so setActivity restores the last value actually
            // shown.
            this.owner.progress = this.progress;
            System.out.println("Progress: Setting progress in dialog");
            this.owner.transferDialog.updateProgress(this.progress, this.owner.backupInfo.size);
        }
    }
}
