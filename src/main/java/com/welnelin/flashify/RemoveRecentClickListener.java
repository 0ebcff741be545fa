/*
 * Asks before removing one FlashItem from recents. It hands b_2 the remove_from_recents strings,
 * with a ConfirmRemoveListener on yes, which removes the item, and a CancelRemoveListener on no,
 * which only dismisses.
 */
package com.welnelin.flashify;

import android.view.View;

import com.afollestad.materialdialogs.b_2;
import com.welnelin.flashify.core.FlashItem;

class RemoveRecentClickListener implements View.OnClickListener {

    final FlashFragment fragment;
    final FlashItem item;
    RemoveRecentClickListener(FlashFragment flashFragment, FlashItem item) {
        fragment = flashFragment;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        new b_2(fragment.getActivity()).b(R.string.remove_from_recents)
                .a(R.string.are_you_sure_that_you_want_to_remove_this_item_from_the_recents_list_)
                .b(R.string.yes, new ConfirmRemoveListener(this))
                .a(R.string.no, new CancelRemoveListener(this))
                .b();

    }

}
