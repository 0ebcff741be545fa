/*
 * Dismisses the dialog it is attached to and does nothing else; the null check lets it run without
 * a dialog.
 */
package com.welnelin.flashify;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {

    private final FlashFragment fragment;
    CloseDialogListener(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
