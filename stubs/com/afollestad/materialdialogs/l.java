/* Stand-in for the material dialogs library: called with the chosen list row. */
package com.afollestad.materialdialogs;

import android.view.View;

public interface l {
    void a(g dialog, View view, int which, CharSequence text);
}
