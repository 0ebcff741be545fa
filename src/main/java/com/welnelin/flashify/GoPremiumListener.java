package com.welnelin.flashify;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.welnelin.flashify.premium.PremiumActivity;

/**
 * Dismisses the dialog and opens PremiumActivity for a result with request code
 * AboutDialog.REQUEST_PREMIUM, the same code GoPremiumDialogListener uses.
 */
class GoPremiumListener implements DialogInterface.OnClickListener {

    private final FlashFragment fragment;
    GoPremiumListener(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        // Open the premium activity after dismissing the dialog
        if (dialog != null) {
            dialog.dismiss();
        }
        final Activity activity = fragment.getActivity();
        activity.startActivityForResult(new Intent(activity, PremiumActivity.class),
                AboutDialog.REQUEST_PREMIUM);
    }

}
