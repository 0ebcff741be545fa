/*
 * Dismisses the dialog and, for recovery and zip flashes, sets ShellCommand.rebootToRecovery. When
 * fragment.recoveryType is "twrp", it also starts FlashQueueActivity. Other types only dismiss.
 */
package com.welnelin.flashify;

import android.content.DialogInterface;
import android.content.Intent;

import com.welnelin.flashify.core.ShellCommand;

class OpenFlashQueueListener implements DialogInterface.OnClickListener {

    private final FlashFragment fragment;
    OpenFlashQueueListener(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (fragment.currentFlash.type.equals("recovery")
                || fragment.currentFlash != null && "zip".equals(fragment.currentFlash.type)) {
            // A static field on ShellCommand, so the setting outlives this listener and is not
            // tied to the fragment.
            ShellCommand.rebootToRecovery = true;
            // Open the flash queue when using TWRP
            if ("twrp".equals(fragment.recoveryType)) {
                Intent intent = new Intent(fragment.getActivity(),
                        FlashQueueActivity.class);
                fragment.startActivity(intent);
            }
        }
    }

}
