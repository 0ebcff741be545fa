/*
 * Runs on the handler and replaces progressDialog with a new object built from h, the owner's
 * activity and the message. The earlier reference is dropped without being dismissed.
 */
package com.welnelin.flashify.backup;

import com.afollestad.materialdialogs.h;

class ShowMessageTask implements Runnable {
    final AbstractBackupper owner;
    final String message;

    ShowMessageTask(AbstractBackupper backupper, String message) {
        this.owner = backupper;
        this.message = message;
    }

    @Override
    public void run() {
        this.owner.progressDialog = new h(this.owner.activity).b(this.message).a(true, 0).c();
    }
}
