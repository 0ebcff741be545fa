/*
 * Supplies the main screen's two pages. Position 0 returns the activity's shared flashFragment,
 * given the launch intent's data URI as a "data" argument, which FlashFragment.onCreate uses to
 * start a flash; any other position returns the static backupRestoreFragment.
 */
package com.welnelin.flashify;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MainPagerAdapter extends FragmentPagerAdapter {

	final MainActivity activity;

	public MainPagerAdapter(MainActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		if (position == 0) {
			Bundle args = new Bundle();
			// Without intent data the bundle stays empty, so FlashFragment starts no flash on
			// creation.
			if (activity.getIntent() != null &&
					activity.getIntent().getData() != null) {
				args.putParcelable("data", activity.getIntent().getData());
			}

			activity.flashFragment.setArguments(args);
			fragment = activity.flashFragment;
		} else {
			fragment = MainActivity.backupRestoreFragment;
		}
		return fragment;
	}
}
