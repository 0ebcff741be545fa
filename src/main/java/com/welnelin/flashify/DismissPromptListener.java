/*
 * Only dismisses the dialog whose button was pressed; when no dialog is passed in, the click is
 * ignored without error.
 */
package com.welnelin.flashify;

import android.content.DialogInterface;

class DismissPromptListener implements DialogInterface.OnClickListener {

    private final FlashFragment fragment;
    DismissPromptListener(FlashFragment flashFragment) {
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
