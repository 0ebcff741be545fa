package com.welnelin.flashify.backup;

class CloseDialogTask implements Runnable {
    final AbstractBackupper owner;

    CloseDialogTask(AbstractBackupper backupper) {
        this.owner = backupper;
    }

    @Override
    public void run() {
        // A null transferDialog throws and is swallowed. transferDialog is cleared only after a
        // successful dismiss.
        try {
            this.owner.transferDialog.dismiss();
            this.owner.transferDialog = null;
        } catch (Exception e) {
        }
    }
}
