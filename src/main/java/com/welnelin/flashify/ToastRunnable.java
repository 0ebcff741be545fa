/*
 * Shows a message as a long toast against the fragment's activity; being a Runnable, it can be
 * posted to the UI thread from background work.
 */
package com.welnelin.flashify;

import android.widget.Toast;

class ToastRunnable implements Runnable {

    private final FlashFragment fragment;
    private final String message;
    ToastRunnable(FlashFragment flashFragment, String message) {
        fragment = flashFragment;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(fragment.getActivity(), message, Toast.LENGTH_LONG).show();
    }

}
