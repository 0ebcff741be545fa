/* Stand-in for the material dialogs library: names the pressed button. */
package com.afollestad.materialdialogs;

public enum d {
    POSITIVE, NEUTRAL, NEGATIVE
}
