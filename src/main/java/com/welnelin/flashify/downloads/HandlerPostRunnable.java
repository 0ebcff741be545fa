/*
 * Carries the checksum outcome from the worker thread onto the activity's handler thread, where
 * onIntegrityChecked runs.
 */
package com.welnelin.flashify.downloads;

class HandlerPostRunnable implements Runnable {

    final IntegrityCheckThread owner;
    final boolean verified;

    HandlerPostRunnable(IntegrityCheckThread owner, boolean verified) {
        this.owner = owner;
        this.verified = verified;
    }

    @Override
    public void run() {
        this.owner.onIntegrityChecked(verified);
    }
}
