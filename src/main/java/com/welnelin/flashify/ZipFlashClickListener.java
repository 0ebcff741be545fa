/*
 * Handles a tap on the zip flash action. Unless fragment.checkDailyLimit() reports the limit, it
 * starts a FlashItem of type "zip" on fragment.currentFlash. It hands h two options, choosing a
 * file or downloading Gapps, together with a ZipOptionCallback.
 */
package com.welnelin.flashify;

import android.view.View;

import com.afollestad.materialdialogs.h;
import com.welnelin.flashify.core.FlashItem;

class ZipFlashClickListener implements View.OnClickListener {

    final FlashFragment fragment;
    ZipFlashClickListener(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void onClick(View v) {

                    // Check if the daily limit has been exceeded
                    if (fragment.checkDailyLimit()) {
                        MainActivity.analyticsLabel = "Limit Flash Zip";
                    } else {
                        fragment.currentFlash = new FlashItem();
                        fragment.currentFlash.type = "zip";
                        // ZipOptionCallback dispatches by index, so this order must match its
                        // cases.
                        new h(fragment.getActivity()).a("Flash zip")
                                .e("Cancel")
                                .a(new String[] {
                                        "Choose a file",
                                        "Download Gapps"
                                }).a(new ZipOptionCallback(this))
                                .b(true).b().show();
                    }

    }

}
