/*
 * Tells whether an activity should no longer be touched, widening the test by API level: every
 * level treats a null or finishing activity as dead, Honeycomb and later also count a
 * configuration change in progress, and Jelly Bean MR1 and later also count a destroyed activity.
 */
package com.welnelin.flashify.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

public class ActivityUtils {

    public static boolean isActivityDead(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isFinishingOrDestroyed(act);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return isFinishingOrChanging(act);
        } else {
            return isFinishedOrNull(act);
        }
    }

    private static boolean isFinishedOrNull(Activity act) {
        return act == null || act.isFinishing();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static boolean isFinishingOrChanging(Activity act) {
        // The null check comes first, so the later calls never see a null activity.
        return isFinishedOrNull(act) || act.isChangingConfigurations();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static boolean isFinishingOrDestroyed(Activity act) {
        return isFinishingOrChanging(act) || act.isDestroyed();
    }

}
