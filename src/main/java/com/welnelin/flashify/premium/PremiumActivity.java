/*
 * Shows the premium features as swipeable pages with a circle indicator. It returns RESULT_OK to
 * the caller only when the unlock button is pressed; back or the Up button leaves RESULT_CANCELED.
 * Screen views are reported to EasyTracker between onStart and onStop.
 */
package com.welnelin.flashify.premium;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.welnelin.flashify.BaseActivity;
import com.welnelin.flashify.R;
import com.welnelin.flashify.core.Analytics;
import com.welnelin.flashify.transition.ZoomOutPageTransformer;
import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.CirclePageIndicator;

public class PremiumActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_premium);

        PremiumPagerAdapter adapter = new PremiumPagerAdapter(this, getSupportFragmentManager());

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // ZoomOutPageTransformer targets Honeycomb and uses view properties added there, so older
        // devices keep the default slide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pager.setPageTransformer(true, new ZoomOutPageTransformer());
        }

        CirclePageIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        // The Up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected, which
        // only finishes.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set before any interaction so that leaving by any route other than unlock reports
        // cancellation.
        setResult(RESULT_CANCELED);
        findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.sendEvent("Unlock click", "Premium Activity unlock", null, null);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
