/*
 * Runs on the handler to dismiss progressDialog. Any exception, a null dialog included, is
 * swallowed, and the field keeps its reference.
 */
package com.welnelin.flashify.backup;

class DismissTask implements Runnable {
    final AbstractBackupper owner;

    DismissTask(AbstractBackupper backupper) {
        this.owner = backupper;
    }

    @Override
    public void run() {
        try {
            this.owner.progressDialog.dismiss();
        } catch (Exception e) {
        }
    }
}
