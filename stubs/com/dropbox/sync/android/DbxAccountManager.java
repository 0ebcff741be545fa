/*
 * Stand-in for the Dropbox Sync API (not served). Linking is a sign-in stand-in: startLink opens
 * DbxAuthActivity, which links the account at once and answers RESULT_OK, as the real link screen
 * does once the user agrees. The linked account's files are kept for real in a local folder: the
 * system property dropbox.folder, default the app's files/dropbox.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import java.io.File;

public class DbxAccountManager {

    /** One manager per application; a new application (a new test) gets a new one. */
    private static DbxAccountManager instance;

    private final Context context;

    private DbxAccountManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * appKey and appSecret are ignored here, unlike the Sync API, which needs them to identify the
     * app when it links an account.
     */
    public static synchronized DbxAccountManager getInstance(Context context, String appKey, String appSecret) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DbxAccountManager(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
    }

    public boolean hasLinkedAccount() {
        return prefs().getBoolean("linked", false);
    }

    public DbxAccount getLinkedAccount() {
        if (!hasLinkedAccount()) {
            return null;
        }
        String folder = System.getProperty("dropbox.folder");
        return new DbxAccount(folder != null ? new File(folder) : new File(context.getFilesDir(), "dropbox"));
    }

    public void startLink(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, DbxAuthActivity.class), requestCode);
    }

    public void startLinkFromSupportFragment(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), DbxAuthActivity.class), requestCode);
    }

    void link() {
        prefs().edit().putBoolean("linked", true).commit();
    }

    public void unlink() {
        prefs().edit().remove("linked").commit();
    }
}
