/*
 * Dismisses the confirmation on the "no" answer from RemoveRecentClickListener, so the item stays
 * in the recents list.
 */
package com.welnelin.flashify;

import android.content.DialogInterface;

class CancelRemoveListener implements DialogInterface.OnClickListener {

    private final RemoveRecentClickListener parent;
    CancelRemoveListener(RemoveRecentClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        dialog.dismiss();
    }

}
