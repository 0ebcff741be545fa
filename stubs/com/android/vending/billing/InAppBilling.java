/*
 * Stand-in for Google Play in-app billing (a billing service). Every question is
 * answered unpaid: nothing is bought and a purchase never completes. Only a test's own call to
 * setPurchased may mark an item bought.
 */
package com.android.vending.billing;

import android.app.Activity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class InAppBilling {

    public interface Listener {
        void onResult(boolean purchased);
    }

    private static final Set<String> purchased = new CopyOnWriteArraySet<>();

    /** For tests only. */
    public static void setPurchased(String sku, boolean bought) {
        if (bought) {
            purchased.add(sku);
        } else {
            purchased.remove(sku);
        }
    }

    public static void queryPurchase(String sku, Listener listener) {
        listener.onResult(purchased.contains(sku));
    }

    public static void purchase(Activity activity, String sku, Listener listener) {
        listener.onResult(purchased.contains(sku));
    }
}
