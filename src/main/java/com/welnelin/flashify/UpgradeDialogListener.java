/*
 * Dismisses the dialog, then calls onUpgradeAppButtonClicked(null) on the fragment's activity,
 * which must be a MainActivity or the cast throws.
 */
package com.welnelin.flashify;

import android.content.DialogInterface;

class UpgradeDialogListener implements DialogInterface.OnClickListener {

    private final FlashFragment fragment;
    UpgradeDialogListener(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
        ((MainActivity) fragment.getActivity()).onUpgradeAppButtonClicked(null);
    }

}
