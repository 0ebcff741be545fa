/*
 * Starts MainActivity and PremiumActivity under Robolectric and checks the first screen's pages,
 * the premium and limit flags, and the analytics screen hit. It also checks that an unlock whose
 * billing answers unpaid leaves premium off and shows a toast. texts() walks the view tree to dump
 * the visible strings of the first screen.
 */
package com.welnelin.flashify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.welnelin.flashify.premium.PremiumActivity;

import org.junit.Test;

import java.util.Collections;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Every text the view shows, in order. */
    static void texts(View view, StringBuilder out) {
        // Only visible TextViews with non-empty text count; children are visited in child order,
        // so a parent's text comes before its children's.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void startsWithFlashAndBackupPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // instantiateItem gives the fragment for each position, so the types fix which page is
        // flash and which is backup.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof FlashFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof BackupRestoreFragment);
        assertTrue(activity.findViewById(R.id.chooseBoot).isShown());
        // Billing answers unpaid, and this build's signature leaves premium disabled.
        assertFalse(MainActivity.premium);
        assertTrue(App.premiumDisabled);
        assertTrue(App.enforceLimit);
        // The tracker must hold a hit that names MainActivity's class as its screen.
        assertTrue(EasyTracker.getInstance(activity).hits.contains(
                Collections.singletonMap("screen", MainActivity.class.getName())));

        StringBuilder screen = new StringBuilder();
        texts(activity.getWindow().getDecorView(), screen);
        // Printed only, to show the strings; nothing is asserted on it.
        System.out.println("First screen:\n" + screen);
    }

    @Test
    public void premiumScreenShowsItsPagesAndUnlockLeadsToAnUnpaidPurchase() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AboutDialog.showPremiumDialog(main);
        // showPremiumDialog launches PremiumActivity for a result; that intent is replayed to
        // build the screen the user would see.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, started.intent).setup().get();
        ViewPager pages = premium.findViewById(R.id.pager);
        assertEquals(5, pages.getAdapter().getCount());
        assertTrue(premium.findViewById(R.id.indicator).isShown());

        premium.findViewById(R.id.unlock).performClick();
        // Unlock answers RESULT_OK and closes the premium screen.
        assertEquals(Activity.RESULT_OK, shadowOf(premium).getResultCode());
        assertTrue(premium.isFinishing());
        // Handing that result back to MainActivity runs the purchase check, which stays unpaid
        // here.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertFalse(MainActivity.premium);
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
    }
}
