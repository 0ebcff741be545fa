/*
 * Registers one SharedPreferences helper with Android's backup service, covering five preference
 * files under PREFS_BACKUP_KEY. notifyBackupChanged tells BackupManager the data changed, but only
 * for users who are premium and do not have premium disabled.
 */
package com.welnelin.flashify;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;

public class FlashifyBackupAgent extends BackupAgentHelper {

    // A key to uniquely identify the set of backup data
    static final String PREFS_BACKUP_KEY = "myprefs-helper";


    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper prefsHelper =
                new SharedPreferencesBackupHelper(this, "box_prefs", "dropbox-credentials", "drive_prefs",
                        "prefs-usage", "app_rate_prefs");

        // Add backup helpers to the agent
        addHelper(PREFS_BACKUP_KEY, prefsHelper);
    }

    public static void notifyBackupChanged() {
        if (MainActivity.premium && !App.premiumDisabled) {
            BackupManager manager = new BackupManager(App.context);
            manager.dataChanged();
        }
    }
}
