/*
 * Ends a file load on the UI side by closing the progress dialog. On success it feeds the file
 * back through the fragment's onActivityResult with request code 12, as if it had been picked; on
 * failure it shows an error message.
 */
package com.welnelin.flashify;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

class FinishedRunnable implements Runnable {

    private final FlashFragment fragment;
    private final boolean success;
    private final File file;
    FinishedRunnable(FlashFragment flashFragment, boolean success,
            File file) {
        fragment = flashFragment;
        this.success = success;
        this.file = file;
    }

    @Override
    public void run() {
        // A failing dismiss is swallowed, and the reference is cleared either way.
        try {
            fragment.progressDialog.dismiss();
        } catch (final Exception e) {
            // Ignored
        }
        fragment.progressDialog = null;
        if (success) {
            final Intent intent = new Intent();
            final Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            // Hand the loaded file over as a picked file
            fragment.onActivityResult(12, Activity.RESULT_OK, intent);
        } else {
            fragment.showMessage("File could not be loaded.\n");
        }
    }

}
