/*
 * Handles a tap on the boot flash action: it stops when fragment.checkDailyLimit() reports the
 * limit. Otherwise, if a boot partition is available, it starts a new FlashItem of type "boot" on
 * the shared fragment.currentFlash. If a Franco Kernel or stock image download is supported, it
 * builds an option list whose first entry is always the file picker and hands it to h, with a
 * BootOptionCallback over the same array. If neither download is supported, it opens the file
 * picker directly. Without a boot partition it shows the missing-partition dialog instead.
 */
package com.welnelin.flashify;

import android.view.View;

import com.afollestad.materialdialogs.h;
import com.welnelin.flashify.core.Analytics;
import com.welnelin.flashify.core.FlashItem;
import com.welnelin.flashify.core.Flasher;
import com.welnelin.flashify.downloads.FrancoKernelDownloader;
import com.welnelin.flashify.downloads.StockImageDownloader;

import java.util.LinkedList;
import java.util.List;

class BootFlashClickListener implements View.OnClickListener {

    /**
     * Package-visible so BootOptionCallback can reach openFilePicker and openDownloadLinks through
     * its parent.
     */
    final FlashFragment fragment;
    BootFlashClickListener(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void onClick(View v) {

                    // Check if the daily limit has been exceeded
                    if (fragment.checkDailyLimit()) {
                        MainActivity.analyticsLabel = "Limit Flash Boot";
                    } else if (Flasher.isPartitionAvailable("boot")) {
                        // Set before any choice is offered, because later steps such as
                        // FlashResultListener read the type back from currentFlash.
                        fragment.currentFlash = new FlashItem();
                        fragment.currentFlash.type = "boot";
                        if (FrancoKernelDownloader.isSupported() ||
                                StockImageDownloader.isStockSupported()) {
                            List<String> lst = new LinkedList<String>();
                            lst.add("Choose a file");
                            if (FrancoKernelDownloader.isSupported()) {
                                lst.add("Download Franco Kernel");
                            }
                            if (StockImageDownloader.isStockSupported()) {
                                lst.add("Download Stock Kernel");
                            }
                            // The same array goes to BootOptionCallback, which matches entries
                            // after index 0 by text because their positions shift: with only stock
                            // supported, "Download Stock Kernel" sits at index 1.
                            final String [] items = lst.toArray(new String[lst.size()]);
                            new h(fragment.getActivity()).
                                    a("Flash boot").
                                    e("Cancel").
                                    b(true).a(
                                    items
                            ).a(new BootOptionCallback(this, items)
                            ).b().
                                    show();
                        } else {
                            Analytics.sendEvent("Flash", "Flash boot file", null, null);
                            fragment.openFilePicker();
                        }
                    } else {
                        fragment.showMissingPartitionDialog("boot");
                    }

    }

}
