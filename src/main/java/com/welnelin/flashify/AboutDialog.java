/*
 * Sends the user to the premium screen and starts the premium purchase. showPremiumDialog opens
 * PremiumActivity with REQUEST_PREMIUM. MainActivity.onActivityResult turns that screen's
 * RESULT_OK into a call to unlockPremium, which records an analytics event first and then sets
 * MainActivity.premium from the billing answer.
 */
package com.welnelin.flashify;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.android.vending.billing.InAppBilling;
import com.welnelin.flashify.core.Analytics;
import com.welnelin.flashify.premium.PremiumActivity;

public class AboutDialog {

    /** The request code GoPremiumListener and GoPremiumDialogListener open the premium screen with. */
    static final int REQUEST_PREMIUM = 292;

    /** Opens the premium screen; its unlock button returns RESULT_OK. */
    public static void showPremiumDialog(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PremiumActivity.class), REQUEST_PREMIUM);
    }

    /** Starts the purchase of premium through billing. */
    public static void unlockPremium(final Activity activity) {
        Analytics.sendEvent("Premium", "Purchase", MainActivity.analyticsLabel, null);
        InAppBilling.purchase(activity, MainActivity.SKU_PREMIUM, new InAppBilling.Listener() {
            @Override
            public void onResult(boolean purchased) {
                // The flag follows the result either way, so a purchase that does not complete
                // also sets it to false; the toast is the only failure report.
                MainActivity.premium = purchased;
                if (!purchased) {
                    Toast.makeText(activity, "The purchase was not completed.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
