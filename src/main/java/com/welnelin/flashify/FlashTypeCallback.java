/*
 * Sets fragment.currentFlash.type from the chosen index: 0 is zip, 1 is boot and 2 is recovery,
 * and any other index leaves the type unchanged. It then flashes the item as a recent entry when
 * no Uri was given, or passes the Uri back to showFlashTypeChooser.
 */
package com.welnelin.flashify;

import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.l;

class FlashTypeCallback implements l {

    private final FlashFragment fragment;
    private final Uri uri;
    FlashTypeCallback(FlashFragment flashFragment, Uri uri) {
        fragment = flashFragment;
        this.uri = uri;
    }

    @Override
    public void a(g dialog, View view, int which,
            CharSequence text) {
        switch (which) {
            case 0:
                fragment.currentFlash.type = "zip";
                break;
            case 1:
                fragment.currentFlash.type = "boot";
                break;
            case 2:
                fragment.currentFlash.type = "recovery";
                break;
        }
        if (uri == null) {
            fragment.flashRecent(fragment.currentFlash);
        } else {
            fragment.showFlashTypeChooser(uri);
        }
    }

}
