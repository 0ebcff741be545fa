/*
 * The main screen: a two-page pager with the Flash and Backup/Restore fragments, plus the premium
 * state. onCreate builds both fragments before the adapter, then asks billing whether premium was
 * bought; the answer lands in the static premium flag, which AboutDialog also writes.
 * onActivityResult sends the premium screen's answer to the purchase and hands every other result
 * to the Backup/Restore fragment.
 */
package com.welnelin.flashify;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.android.vending.billing.InAppBilling;
import com.google.analytics.tracking.android.EasyTracker;

public class MainActivity extends BaseActivity {

    static final String SKU_PREMIUM = "premium";

    /**
     * These are static so other classes read them without an instance; premium starts false and
     * changes only when a billing callback answers.
     */
    public static boolean premium, billingReady;
    /** Why the premium offer was last shown; sent with the purchase event. */
    public static String analyticsLabel;
    /** Page 1, the Backup/Restore page. */
    static BackupRestoreFragment backupRestoreFragment;
    /** Page 0, the Flash page. */
    FlashFragment flashFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        flashFragment = new FlashFragment();
        // Kept in a static field so that onActivityResult and other classes reach the fragment the
        // current activity built; each onCreate replaces it.
        backupRestoreFragment = new BackupRestoreFragment();
        ((ViewPager) findViewById(R.id.pager)).setAdapter(
                new MainPagerAdapter(this, getSupportFragmentManager()));
        InAppBilling.queryPurchase(SKU_PREMIUM, new InAppBilling.Listener() {
            @Override
            public void onResult(boolean purchased) {
                premium = purchased;
            }
        });
    }

    public void onUpgradeAppButtonClicked(View view) {
        AboutDialog.unlockPremium(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AboutDialog.REQUEST_PREMIUM) {
            // The premium screen's unlock button leads to the purchase.
            if (resultCode == RESULT_OK) {
                // A null view is passed because onUpgradeAppButtonClicked ignores its argument.
                onUpgradeAppButtonClicked(null);
            }
        } else if (backupRestoreFragment != null && backupRestoreFragment.isAdded()) {
            // Logins started without a fragment report here.
            backupRestoreFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
