/*
 * Builds and shows an error card titled with the app's error string and the given message. With an
 * action label, the card offers that action, wired to the caller's listener, beside a Cancel that
 * only dismisses. Without a label it offers a single OK that dismisses.
 */
package com.welnelin.flashify.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.b_2;
import com.welnelin.flashify.R;

public class ErrorDialogs {

    public static void showError(Activity ctx, String message, String actionLabel, DialogInterface.OnClickListener listener) {
        b_2 card = new b_2(ctx)
                .b(ctx.getString(R.string.error))
                .a(message);
        if(actionLabel != null) {
            card.b(actionLabel, listener);
            card.a("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(dialog != null) dialog.dismiss();
                }
            });
        } else {
            card.c("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(dialog != null) dialog.dismiss();
                }
            });
        }
        card.b();
    }
}
