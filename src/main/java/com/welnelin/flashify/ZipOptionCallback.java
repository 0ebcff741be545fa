/*
 * Acts on the index picked from ZipFlashClickListener's two options. Index 0 logs an event and
 * opens the file picker, and index 1 opens the gapps download links. Any other index does nothing.
 */
package com.welnelin.flashify;

import android.view.View;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.l;
import com.welnelin.flashify.core.Analytics;

class ZipOptionCallback implements l {

    private final ZipFlashClickListener parent;
    ZipOptionCallback(ZipFlashClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void a(g dialog, View view, int which,
            CharSequence text) {
        switch (which) {
            case 0:
                Analytics.sendEvent("Flash", "Flash  Zip File", null, null);
                parent.fragment.openFilePicker();
                break;
            case 1:
                Analytics.sendEvent("Flash", "Flash Gapps", null, null);
                parent.fragment.openDownloadLinks("gapps");
                break;
        }
    }

}
