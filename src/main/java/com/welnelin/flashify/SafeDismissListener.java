/*
 * Dismisses the dialog and catches every exception, so a null dialog or a failing dismiss raises
 * nothing.
 */
package com.welnelin.flashify;

import android.content.DialogInterface;

class SafeDismissListener implements DialogInterface.OnClickListener {

    private final FlashFragment fragment;
    SafeDismissListener(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        try {
            dialog.dismiss();
        } catch (final Exception e) {
            // Ignored
        }
    }

}
