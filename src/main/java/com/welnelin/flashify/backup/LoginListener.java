/*
 * Lets a caller react once a backup destination's login completes.
 */
package com.welnelin.flashify.backup;

/**
 * Told that the login to a destination finished, with the destination's type.
 */
public interface LoginListener {
    void onLoggedIn(int type);
}
