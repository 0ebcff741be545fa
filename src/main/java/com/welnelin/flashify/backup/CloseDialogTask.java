package com.welnelin.flashify.backup;

class CloseDialogTask implements Runnable {
    final AbstractBackupper owner;

    CloseDialogTask(AbstractBackupper backupper) {
        this.owner = backupper;
    }

    @Override
    public void run() {
        // A null worker throws and is swallowed. worker is cleared only after a successful
        // dismiss.
        try {
            this.owner.worker.dismiss();
            this.owner.worker = null;
        } catch (Exception e) {
        }
    }
}
