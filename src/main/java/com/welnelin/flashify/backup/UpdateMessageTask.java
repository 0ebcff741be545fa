/*
 * Shows a status message on the handler thread. A progressDialog that is showing is reused;
 * otherwise one is built as ShowMessageTask does. transferDialog is then closed so only the
 * message remains.
 */
package com.welnelin.flashify.backup;

import com.afollestad.materialdialogs.h;

class UpdateMessageTask implements Runnable {
    final AbstractBackupper owner;
    final String message;

    UpdateMessageTask(AbstractBackupper backupper, String message) {
        this.owner = backupper;
        this.message = message;
    }

    @Override
    public void run() {
        // Skipped entirely once detach has cleared activity.
        if (this.owner.activity != null) {
            if (this.owner.progressDialog != null && this.owner.progressDialog.isShowing()) {
                this.owner.progressDialog.b(this.message);
            } else {
                this.owner.progressDialog = new h(this.owner.activity).b(this.message).a(true, 0).c();
            }
            // transferDialog is dismissed but not set to null, so ProgressTask still calls
            // updateProgress on it.
            if (this.owner.transferDialog != null) {
                this.owner.transferDialog.dismiss();
            }
        }
    }
}
