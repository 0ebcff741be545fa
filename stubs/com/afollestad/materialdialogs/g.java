/*
 * Stand-in for the material dialogs library (the versions served, 0.8.5.9 and later, are not the
 * one the app calls): the shown dialog.
 * Built on android.app.AlertDialog. It also declares the button callback h.h that the builder h
 * inherits (a nested class can't share its enclosing class's name in Java source).
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class g implements DialogInterface {

    /** Called when the button the callback was given for is pressed. */
    public interface h {
        void onClick(com.afollestad.materialdialogs.h materialDialog, d dialogAction);
    }

    AlertDialog dialog;

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void cancel() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    public void setTitle(CharSequence title) {
        dialog.setTitle(title);
    }

    /** A new message for the shown dialog. */
    public g b(String message) {
        dialog.setMessage(message);
        return this;
    }
}
