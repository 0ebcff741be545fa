/*
 * The "OK" button of the wrong-extension notice shown by WrongExtensionRunnable; it only dismisses
 * that dialog, tolerating a null one.
 */
package com.welnelin.flashify;

import android.content.DialogInterface;

class WrongExtensionOkListener implements DialogInterface.OnClickListener {

    private final WrongExtensionRunnable parent;
    WrongExtensionOkListener(WrongExtensionRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

}
