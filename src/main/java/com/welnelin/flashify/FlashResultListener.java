/*
 * Receives the outcome of a flash, where a null error means success. On success it puts the
 * current item at the front of recents if absent and bumps the daily counter. It then shows the
 * reboot dialog with the output lines, updates usage counts in "prefs-usage" and notifies the
 * backup agent. On failure it shows the error, adding a "Send log" button when the message
 * mentions a log file.
 */
package com.welnelin.flashify;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.welnelin.flashify.core.Analytics;
import com.welnelin.flashify.core.DailyCounter;
import com.welnelin.flashify.core.ResultCallback;
import com.welnelin.flashify.dialogs.ErrorDialogs;

import java.util.List;

class FlashResultListener implements ResultCallback {

    private final FlashFragment fragment;
    FlashResultListener(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void onResult(List<String> lines, String error) {

                    if (error == null) {
                        // Add the file to recents if it wasn't already on the list
                        if (!fragment.recentFlashes.contains(fragment.currentFlash)) {
                            fragment.recentFlashes.add(0, fragment.currentFlash);
                            fragment.addRecentEntry(fragment.currentFlash, 0);
                            fragment.saveRecentFlashes();
                        }
                        DailyCounter.increment();
                        // Show reboot dialog
                        fragment.showRebootDialog(lines);

                        // Save backup stats
                        final Activity activity = fragment.getActivity();
                        // Counting is skipped once the fragment is detached, although recents and
                        // the daily counter have already been updated.
                        if (activity != null) {
                            final SharedPreferences usageSharedPrefs = App.context
                                    .getSharedPreferences("prefs-usage", Context.MODE_PRIVATE);
                            // Two counters are kept, a total and one per type: with "flash-boot"
                            // at 2 and "flash-total" at 4, a boot flash stores 3 and 5.
                            int totalFlashes = usageSharedPrefs.getInt("flash-total", 0);
                            totalFlashes++;
                            int flashesOfThisType = usageSharedPrefs
                                    .getInt("flash-" + fragment.currentFlash.type, 0);
                            flashesOfThisType++;
                            usageSharedPrefs.edit()
                                    .putInt("flash-" + fragment.currentFlash.type, flashesOfThisType)
                                    .putInt("flash-total", totalFlashes)
                                    .commit();
                            // commit() writes synchronously, so the backup agent is notified only
                            // after the values are stored.
                            FlashifyBackupAgent.notifyBackupChanged();
                        }

                        Analytics.sendEvent("Flash success.", fragment.currentFlash.type, null,
                                null);
                    } else {
                        // Show error message
                        Analytics.sendEvent("Flash fail.", fragment.currentFlash.type, null, null);
                        if (error.contains("log file")) {
                            ErrorDialogs.showError(fragment.getActivity(), error, "Send log",
                                    new SendLogListener(fragment));
                        } else {
                            ErrorDialogs.showError(fragment.getActivity(), error, null, null);
                        }

                    }

    }

}
