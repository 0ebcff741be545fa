/*
 * Acts on the entry picked from RecoveryFlashClickListener's list by index, which must follow that
 * list's order. Index 0 opens the file picker when a recovery partition exists, or the
 * missing-partition dialog otherwise. Indices 1 to 3 log an event and open the twrp, cwm or philz
 * download links. Index 4 opens the stock_recovery links or the premium dialog.
 */
package com.welnelin.flashify;

import android.view.View;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.l;
import com.welnelin.flashify.core.Analytics;
import com.welnelin.flashify.core.Flasher;

class RecoveryOptionCallback implements l {

    private final RecoveryFlashClickListener parent;
    RecoveryOptionCallback(RecoveryFlashClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void a(g dialog, View view, int which,
            CharSequence text) {
        // Any other index falls through and does nothing.
        switch (which) {
            case 0:
                // The partition check is made here rather than before the list is shown, so
                // download entries are still offered on devices without a recovery partition.
                if (Flasher.isPartitionAvailable("recovery")) {
                    Analytics.sendEvent("Flash", "Flash Recovery File", null, null);
                    parent.fragment.openFilePicker();
                } else {
                    parent.fragment.showMissingPartitionDialog("recovery");
                }
                break;
            case 1:
                Analytics.sendEvent("Flash", "Flash Recovery TWRP", null, null);
                parent.fragment.openDownloadLinks("twrp");
                break;
            case 2:
                Analytics.sendEvent("Flash", "Flash Recovery CWM", null, null);
                parent.fragment.openDownloadLinks("cwm");
                break;
            case 3:
                Analytics.sendEvent("Flash", "Flash Recovery Philz", null, null);
                parent.fragment.openDownloadLinks("philz");
                break;
            case 4:
                if (MainActivity.premium && !MainActivity.billingReady) {
                    Analytics.sendEvent("Flash", "Flash Stock Recovery", null, null);
                    parent.fragment.openDownloadLinks("stock_recovery");
                } else {
                    MainActivity.analyticsLabel = "Download Stock Recovery not allowed.";
                    parent.fragment
                            .showPremiumDialog(parent.fragment.getString(R.string.download_stock_premium));
                }
                break;
        }
    }

}
