/*
 * Attached to the "Send log" button of FlashResultListener's error dialog. It closes the dialog
 * first, then calls CommandLog.sendLogByEmail.
 */
package com.welnelin.flashify;

import android.content.DialogInterface;

import com.welnelin.flashify.core.CommandLog;

class SendLogListener implements DialogInterface.OnClickListener {

    private final FlashFragment fragment;
    SendLogListener(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
        CommandLog.sendLogByEmail();
    }

}
