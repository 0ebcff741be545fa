/*
 * Acts on the entry picked from the boot option list that BootFlashClickListener built, reading
 * the same items array. Index 0 opens the file picker. Any other index is matched by its
 * lower-cased text: "franco" opens the fk download links, and "stock" leads to the stock_boot
 * links or the premium dialog.
 */
package com.welnelin.flashify;

import android.view.View;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.l;
import com.welnelin.flashify.core.Analytics;

import java.util.Locale;

class BootOptionCallback implements l {

    private final BootFlashClickListener parent;
    private final String[] items;
    BootOptionCallback(BootFlashClickListener parent,
            String[] items) {
        this.parent = parent;
        this.items = items;
    }

    @Override
    public void a(g dialog, View view, int which,
            CharSequence text) {
        // Lower-casing with Locale.US keeps the contains() checks independent of the device
        // locale.
        final String item = items[which].toLowerCase(Locale.US);
        switch (which) {
            case 0:
                Analytics.sendEvent("Flash", "Flash boot file", null, null);
                parent.fragment.openFilePicker();
                break;
            default:
                // An entry that matches neither word does nothing.
                if (item.contains("franco")) {
                    // Franco Kernel
                    Analytics.sendEvent("Flash", "Flash Franco Kernel", null, null);
                    parent.fragment.openDownloadLinks("fk");
                } else if (item.contains("stock")) {
                    // Stock download
                    if (MainActivity.premium && !MainActivity.billingReady) {
                        Analytics.sendEvent("Flash", "Flash Stock Kernel", null, null);
                        parent.fragment.openDownloadLinks("stock_boot");
                    } else {
                        MainActivity.analyticsLabel = "Download Stock Recovery not allowed.";
                        parent.fragment.showPremiumDialog(
                                parent.fragment.getString(R.string.download_stock_premium));
                    }
                }
                break;
        }
    }

}
