/*
 * Handles a tap on the recovery flash action. Unless fragment.checkDailyLimit() reports the limit,
 * it starts a FlashItem of type "recovery" on fragment.currentFlash. It hands h a list of options:
 * file picker, TWRP, CWM and Philz downloads, plus stock recovery when supported, with a
 * RecoveryOptionCallback.
 */
package com.welnelin.flashify;

import android.view.View;

import com.afollestad.materialdialogs.h;
import com.welnelin.flashify.core.FlashItem;
import com.welnelin.flashify.downloads.StockImageDownloader;

import java.util.LinkedList;
import java.util.List;

class RecoveryFlashClickListener implements View.OnClickListener {

    final FlashFragment fragment;
    RecoveryFlashClickListener(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void onClick(View v) {

                    // Check if the daily limit has been exceeded
                    if (fragment.checkDailyLimit()) {
                        MainActivity.analyticsLabel = "Limit Flash Recovery";
                    } else {
                        // Unlike the boot path, the partition is checked only once the file picker
                        // is chosen, inside RecoveryOptionCallback.
                        fragment.currentFlash = new FlashItem();
                        fragment.currentFlash.type = "recovery";
                        List<String> lst = new LinkedList<String>();
                        lst.add("Choose a file");
                        lst.add("Download TWRP");
                        lst.add("Download CWM");
                        lst.add("Download Philz");
                        if (StockImageDownloader.isStockSupported()) {
                            lst.add("Download Stock Recovery");
                        }
                        // RecoveryOptionCallback dispatches by index, so this order must match its
                        // cases, with stock at 4 only when added.
                        final String [] items = lst.toArray(new String[lst.size()]);
                        new h(fragment.getActivity()).b(true).a("Flash recovery")
                                .a(items).e("Cancel")
                                .a(new RecoveryOptionCallback(this)).b().show();
                    }

    }

}
