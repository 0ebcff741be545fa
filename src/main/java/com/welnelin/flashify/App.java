/*
 * Holds process-wide state that is set when the application starts: a static context, a shared
 * thread pool that Flasher and ShellCommand run their work on, and the two flags from the
 * signature check. setupActivity fills in the context when an activity runs before onCreate has
 * set it.
 */
package com.welnelin.flashify;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.welnelin.flashify.core.AppUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class App extends Application {

    public static Context context;
    /**
     * A cached pool creates threads as they are needed and reuses idle ones, so one long shell
     * task does not hold up the next.
     */
    public static final Executor executor = Executors.newCachedThreadPool();

    /**
     * Both follow the signature check: a build not signed with a known key gets no premium and
     * the daily limit for everyone.
     */
    public static boolean enforceLimit, premiumDisabled;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        premiumDisabled = AppUtils.isSignatureMismatch(this);
        enforceLimit = !AppUtils.isKnownHash(AppUtils.getSignatureHash(this));
    }

    /**
     * Runs before the activity's super.onCreate, so anything the activity's setup reads is there.
     */
    static void setupActivity(Activity activity) {
        if (context == null) {
            context = activity.getApplicationContext();
        }
    }
}
