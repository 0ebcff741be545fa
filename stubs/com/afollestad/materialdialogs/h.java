/*
 * Stand-in for the material dialogs library: the dialog builder, built on android.app.AlertDialog.
 * a(title), b(message), c(positive text), e(negative text); b() builds, c() builds and shows.
 * Inside this class the simple name h means the inherited callback g.h.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import java.util.EnumMap;
import java.util.Map;

public class h extends g {

    final Context context;
    private final AlertDialog.Builder builder;
    private CharSequence[] items;
    private final Map<d, CharSequence> buttons = new EnumMap<>(d.class);
    private final Map<d, Object> listeners = new EnumMap<>(d.class);
    private h positiveCallback;
    private i buttonCallback;
    private e.b_2 cardCallback;
    private a selectionCallback;
    private l listCallback;

    public h(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }

    public com.afollestad.materialdialogs.h a(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public com.afollestad.materialdialogs.h a(int title) {
        return a(context.getText(title));
    }

    @Override
    public com.afollestad.materialdialogs.h b(String message) {
        if (dialog != null) {
            super.b(message);
        } else {
            builder.setMessage(message);
        }
        return this;
    }

    com.afollestad.materialdialogs.h message(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    /** Whether back or a touch outside closes the dialog. */
    public com.afollestad.materialdialogs.h a(boolean cancelable) {
        builder.setCancelable(cancelable);
        return this;
    }

    /** Buttons always close the dialog here, as AlertDialog's do. */
    public com.afollestad.materialdialogs.h b(boolean autoDismiss) {
        return this;
    }

    public com.afollestad.materialdialogs.h a(String[] items) {
        this.items = items;
        return this;
    }

    public com.afollestad.materialdialogs.h a(boolean indeterminate, int max) {
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(indeterminate);
        bar.setMax(max);
        builder.setView(bar);
        return this;
    }

    /**
     * The wrapInScrollView argument is ignored and the view is set as given, unlike the library's
     * custom view, which is wrapped in a scroll view when that flag is true.
     */
    public com.afollestad.materialdialogs.h a(View view, boolean wrapInScrollView) {
        builder.setView(view);
        return this;
    }

    public com.afollestad.materialdialogs.h c(CharSequence text) {
        return button(d.POSITIVE, text, null);
    }

    public com.afollestad.materialdialogs.h c(int text) {
        return c(context.getText(text));
    }

    public com.afollestad.materialdialogs.h e(CharSequence text) {
        return button(d.NEGATIVE, text, null);
    }

    public com.afollestad.materialdialogs.h e(int text) {
        return e(context.getText(text));
    }

    public com.afollestad.materialdialogs.h a(h callback) {
        positiveCallback = callback;
        return this;
    }

    public com.afollestad.materialdialogs.h a(i callback) {
        buttonCallback = callback;
        return this;
    }

    public com.afollestad.materialdialogs.h a(e.b_2 callback) {
        cardCallback = callback;
        return this;
    }

    public com.afollestad.materialdialogs.h a(a callback) {
        selectionCallback = callback;
        return this;
    }

    public com.afollestad.materialdialogs.h a(l callback) {
        listCallback = callback;
        return this;
    }

    /** A button with its own listener: a DialogInterface.OnClickListener, an h.h or null. */
    com.afollestad.materialdialogs.h button(d which, CharSequence text, Object listener) {
        buttons.put(which, text);
        listeners.put(which, listener);
        return this;
    }

    com.afollestad.materialdialogs.h items(CharSequence[] rows, DialogInterface.OnClickListener listener) {
        builder.setItems(rows, listener);
        return this;
    }

    com.afollestad.materialdialogs.h items(CharSequence[] rows, boolean[] checked,
            DialogInterface.OnMultiChoiceClickListener listener) {
        builder.setMultiChoiceItems(rows, checked, listener);
        return this;
    }

    public com.afollestad.materialdialogs.h b() {
        if (items != null) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    View row = dialog.getListView() == null ? null
                            : dialog.getListView().getChildAt(which - dialog.getListView().getFirstVisiblePosition());
                    if (selectionCallback != null) {
                        selectionCallback.onSelection(com.afollestad.materialdialogs.h.this, row, which, items[which]);
                    }
                    if (listCallback != null) {
                        listCallback.a(com.afollestad.materialdialogs.h.this, row, which, items[which]);
                    }
                }
            });
        }
        for (final Map.Entry<d, CharSequence> button : buttons.entrySet()) {
            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int w) {
                    pressed(button.getKey(), w);
                }
            };
            switch (button.getKey()) {
                case POSITIVE:
                    builder.setPositiveButton(button.getValue(), click);
                    break;
                case NEGATIVE:
                    builder.setNegativeButton(button.getValue(), click);
                    break;
                default:
                    builder.setNeutralButton(button.getValue(), click);
                    break;
            }
        }
        dialog = builder.create();
        return this;
    }

    public g c() {
        b();
        show();
        return this;
    }

    private void pressed(d which, int button) {
        Object listener = listeners.get(which);
        if (listener instanceof DialogInterface.OnClickListener) {
            ((DialogInterface.OnClickListener) listener).onClick(this, button);
        } else if (listener instanceof h) {
            ((h) listener).onClick(this, which);
        }
        if (which == d.POSITIVE && positiveCallback != null) {
            positiveCallback.onClick(this, which);
        }
        if (which == d.POSITIVE && cardCallback != null) {
            cardCallback.onPositive(new com.afollestad.materialdialogs.b_2(this));
        }
        if (buttonCallback != null) {
            if (which == d.POSITIVE) {
                buttonCallback.b(this);
            } else if (which == d.NEGATIVE) {
                buttonCallback.c(this);
            } else {
                buttonCallback.a(this);
            }
        }
    }
}
