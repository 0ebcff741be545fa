/*
 * On the "yes" answer, dismisses the confirmation and has the fragment remove the item held by
 * RemoveRecentClickListener from the recents list.
 */
package com.welnelin.flashify;

import android.content.DialogInterface;

class ConfirmRemoveListener implements DialogInterface.OnClickListener {

    private final RemoveRecentClickListener parent;
    ConfirmRemoveListener(RemoveRecentClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog,
            int which) {
        dialog.dismiss();
        parent.fragment.removeRecentEntry(parent.item);
    }

}
