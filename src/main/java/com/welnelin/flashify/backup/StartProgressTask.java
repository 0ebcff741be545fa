/*
 * Opens a fresh DownloadProgressDialog on the handler thread, with the given title and the owner's
 * cancel and dismiss listeners, and replaces transferDialog with it.
 */
package com.welnelin.flashify.backup;

import android.annotation.SuppressLint;

import com.welnelin.flashify.dialogs.DownloadProgressDialog;

class StartProgressTask implements Runnable {
    final AbstractBackupper owner;
    final String title;

    StartProgressTask(AbstractBackupper backupper, String title) {
        this.owner = backupper;
        this.title = title;
    }

    @Override
    @SuppressLint("NewApi")
    public void run() {
        // owner.activity is read when the post runs, so an activity swapped in after startProgress
        // is the one used.
        this.owner.transferDialog = new DownloadProgressDialog(this.owner.activity, this.owner.cancelListener, this.owner.dismissListener);
        this.owner.transferDialog.setTitle(this.title);
        this.owner.transferDialog.show();
    }
}
