package com.welnelin.flashify;

import com.afollestad.materialdialogs.b_2;

import java.util.Locale;

/**
 * Posted to the UI thread: ends the load, clears the downloading flag and names the expected
 * extension, ".zip" for zip flashes and ".img" otherwise.
 */
class WrongExtensionRunnable implements Runnable {

    private final FileLoadRunnable task;
    WrongExtensionRunnable(FileLoadRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.progressDialog.dismiss();
        task.fragment.downloading = false;
        new b_2(task.fragment.getActivity())
                .b(task.fragment.getString(R.string.wrong_file_extension))
                .a(String.format(Locale.US,
                        task.fragment
                                .getString(R.string.please_choose_a_file_with_the_s_extension),
                        task.fragment.currentFlash.type.equals("zip") ? ".zip" : ".img"))
                .c("OK", new WrongExtensionOkListener(this))
                .b();
    }

}
