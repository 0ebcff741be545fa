package com.welnelin.flashify;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

/**
 * The app as Robolectric hosts it (it takes Test + the manifest's application class): an installed
 * package carries its signing certificate, so the host's package gets one, a test key's that
 * R.array.chaves does not name, before the app checks it.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        info.signatures = new Signature[]{new Signature("3082test".getBytes())};
        super.onCreate();
    }
}
