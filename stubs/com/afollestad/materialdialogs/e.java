/*
 * Stand-in for the material dialogs library: declares the positive callback b_2.b_2 that the card
 * b_2 inherits (a nested class can't share its enclosing class's name in Java source).
 */
package com.afollestad.materialdialogs;

public class e {

    public static abstract class b_2 {
        public void onPositive(com.afollestad.materialdialogs.b_2 dialog) {
        }
    }
}
