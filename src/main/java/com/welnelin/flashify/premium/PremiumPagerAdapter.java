/*
 * Feeds PremiumActivity's ViewPager five feature pages, each a fragment that only inflates its
 * layout.
 */
package com.welnelin.flashify.premium;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class PremiumPagerAdapter extends FragmentPagerAdapter {

    final PremiumActivity activity;

    public PremiumPagerAdapter(PremiumActivity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem builds a new fragment; FragmentPagerAdapter calls it only when the
        // FragmentManager holds no fragment for that position yet, so pages are not rebuilt on
        // each swipe.
        Fragment fragment = null;
        // Page order: 0 unlimited, 1 dark, 2 box, 3 drive, 4 backup API.
        switch (position) {
            case 0:
                fragment = new PremiumUnlimitedFragment();
                break;
            case 1:
                fragment = new PremiumDarkFragment();
                break;
            case 2:
                fragment = new PremiumBoxFragment();
                break;
            case 3:
                fragment = new PremiumDriveFragment();
                break;
            case 4:
                fragment = new PremiumBackupApiFragment();
                break;
            case 5:
                fragment = new PremiumStockFragment();
                break;
        }
        return fragment;
    }
}
