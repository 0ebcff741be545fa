/*
 * Dismiss action given to each DownloadProgressDialog: it closes the clicked dialog and ignores a
 * null one. It changes no run state, so the worker keeps going.
 */
package com.welnelin.flashify.backup;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final AbstractBackupper owner;

    DialogDismissListener(AbstractBackupper backupper) {
        this.owner = backupper;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (dialogInterface != null) {
            dialogInterface.dismiss();
        }
    }
}
