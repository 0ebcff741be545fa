/*
 * Ties a dialog button to one backupper. It holds that backupper for the dialog's life and changes
 * it only through its cancelled flag and its two close methods.
 */
package com.welnelin.flashify.backup;

import android.content.DialogInterface;

/**
 * Cancel action: sets cancelled so running tasks skip finishTask, then posts closing of both
 * dialogs.
 */
class CancelTransferListener implements DialogInterface.OnClickListener {
    final AbstractBackupper owner;

    CancelTransferListener(AbstractBackupper backupper) {
        this.owner = backupper;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.owner.cancelled = true;
        this.owner.closeProgress();
        this.owner.dismissDialog();
    }
}
