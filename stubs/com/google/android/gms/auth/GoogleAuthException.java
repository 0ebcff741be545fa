/* Stand-in for Google Play services (a sign-in service): a failed sign-in. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
