/*
 * Dismisses the dialog whose button was clicked and does nothing else; passing a null dialog is
 * allowed and simply skips the dismiss.
 */
package com.welnelin.flashify;

import android.content.DialogInterface;

class NullSafeDismissListener implements DialogInterface.OnClickListener {

    private final FlashFragment fragment;
    NullSafeDismissListener(FlashFragment flashFragment) {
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
