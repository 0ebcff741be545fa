/*
 * Binds one FlashItem from the recents list to its view, so a tap passes that exact item to
 * fragment.flashRecent.
 */
package com.welnelin.flashify;

import android.view.View;

import com.welnelin.flashify.core.FlashItem;

class RecentFlashClickListener implements View.OnClickListener {

    private final FlashFragment fragment;
    private final FlashItem item;
    RecentFlashClickListener(FlashFragment flashFragment, FlashItem item) {
        fragment = flashFragment;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        fragment.flashRecent(item);
    }

}
