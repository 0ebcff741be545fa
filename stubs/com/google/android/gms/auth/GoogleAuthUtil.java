/*
 * Stand-in for Google Play services' token source (a sign-in service): the token for
 * an account and scope is made here, and the replacement Drive server takes it as that account's.
 */
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope)
            throws java.io.IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account chosen");
        }
        return "token-" + accountName;
    }

    /**
     * Does nothing here; Play services drops the cached token.
     */
    public static void invalidateToken(Context context, String token) {
    }
}
