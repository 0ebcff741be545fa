/*
 * Dismisses the dialog and runs a reboot through ShellCommand, showing the rebooting_ string.
 * Recovery and zip flashes get "reboot recovery"; every other type gets plain "reboot".
 */
package com.welnelin.flashify;

import android.content.DialogInterface;

import com.welnelin.flashify.core.ShellCommand;

class RebootListener implements DialogInterface.OnClickListener {

    private final FlashFragment fragment;
    RebootListener(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
        String reboot = "reboot";
        if (fragment.currentFlash.type.equals("recovery")
                || fragment.currentFlash != null && "zip".equals(fragment.currentFlash.type)) {
            reboot += " recovery";
        }

        new ShellCommand(fragment.getActivity(),
                fragment.getString(R.string.rebooting_), null, reboot);
    }

}
