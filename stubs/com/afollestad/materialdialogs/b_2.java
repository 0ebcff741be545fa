/*
 * Stand-in for the material dialogs library: a card built like AlertDialog.Builder. b(title),
 * a(message or rows), b/a/c(text, listener) for the positive, negative and neutral buttons, each
 * taking a DialogInterface.OnClickListener (c(int, ...) an h.h too); b() shows it. Built on the
 * builder h.
 * Inside this class the simple name b_2 means the inherited callback e.b_2.
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.content.DialogInterface;

public class b_2 extends e {

    private final h builder;

    public b_2(Context context) {
        this(new h(context));
    }

    b_2(h builder) {
        this.builder = builder;
    }

    public com.afollestad.materialdialogs.b_2 b(CharSequence title) {
        builder.a(title);
        return this;
    }

    public com.afollestad.materialdialogs.b_2 b(int title) {
        return b(builder.context.getText(title));
    }

    public com.afollestad.materialdialogs.b_2 a(CharSequence message) {
        builder.message(message);
        return this;
    }

    public com.afollestad.materialdialogs.b_2 a(int message) {
        return a(builder.context.getText(message));
    }

    public com.afollestad.materialdialogs.b_2 a(CharSequence[] rows, DialogInterface.OnClickListener listener) {
        builder.items(rows, listener);
        return this;
    }

    public com.afollestad.materialdialogs.b_2 a(CharSequence[] rows, boolean[] checked,
            DialogInterface.OnMultiChoiceClickListener listener) {
        builder.items(rows, checked, listener);
        return this;
    }

    public com.afollestad.materialdialogs.b_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
        return button(d.POSITIVE, text, listener);
    }

    public com.afollestad.materialdialogs.b_2 b(int text, DialogInterface.OnClickListener listener) {
        return button(d.POSITIVE, builder.context.getText(text), listener);
    }

    public com.afollestad.materialdialogs.b_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
        return button(d.NEGATIVE, text, listener);
    }

    public com.afollestad.materialdialogs.b_2 a(int text, DialogInterface.OnClickListener listener) {
        return button(d.NEGATIVE, builder.context.getText(text), listener);
    }

    public com.afollestad.materialdialogs.b_2 c(CharSequence text, DialogInterface.OnClickListener listener) {
        return button(d.NEUTRAL, text, listener);
    }

    public com.afollestad.materialdialogs.b_2 c(int text, DialogInterface.OnClickListener listener) {
        return button(d.NEUTRAL, builder.context.getText(text), listener);
    }

    public com.afollestad.materialdialogs.b_2 c(int text, h.h listener) {
        return button(d.NEUTRAL, builder.context.getText(text), listener);
    }

    private com.afollestad.materialdialogs.b_2 button(d which, CharSequence text, Object listener) {
        builder.button(which, text, listener);
        return this;
    }

    public g b() {
        return builder.c();
    }
}
