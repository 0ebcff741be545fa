/* Stand-in for the material dialogs library: button callbacks, neutral a, positive b, negative c. */
package com.afollestad.materialdialogs;

public abstract class i {
    public void a(g materialDialog) {
    }

    public void b(g materialDialog) {
    }

    public void c(g materialDialog) {
    }
}
