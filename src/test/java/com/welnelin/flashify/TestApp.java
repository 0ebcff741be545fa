/*
 * Prepares the app under Robolectric before App's own startup runs: each test gets a fresh
 * EventBus, and the host package gets a replaced signing certificate.
 */
package com.welnelin.flashify;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

/**
 * The app as Robolectric hosts it (it takes Test + the manifest's application class): an installed
 * package carries its signing certificate, so the host's package gets one, a test key's that
 * R.array.chaves does not name, before the app checks it; and each test starts on a fresh EventBus.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // Robolectric drops the main looper's messages between tests, and EventBus would go on
        // believing its main-thread delivery is queued: each test gets a fresh bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        // Replaces whatever signatures the package had with this single one.
        info.signatures = new Signature[]{new Signature("3082test".getBytes())};
        // Called last, so App's startup sees both the cleared bus and the new signature.
        super.onCreate();
    }
}
