/*
 * Shows the given view only while the TWRP radio button is checked. It hides the view with GONE
 * for any other choice, so it takes no layout space.
 */
package com.welnelin.flashify;

import android.view.View;
import android.widget.RadioGroup;

class TwrpVisibilityListener implements RadioGroup.OnCheckedChangeListener {

    private final FlashFragment fragment;
    private final View v;
    TwrpVisibilityListener(FlashFragment flashFragment, View view) {
        fragment = flashFragment;
        v = view;
    }

    @Override
    public void onCheckedChanged(RadioGroup group,
            int checkedId) {
        int visibility = View.GONE;
        if(checkedId == R.id.twrp) {
            visibility = View.VISIBLE;
        }
        v.setVisibility(visibility);
    }

}
