/*
 * Answers the Use zip choice by returning the checked file unchanged to the activity, skipping
 * extraction.
 */
package com.welnelin.flashify.downloads;

import android.content.DialogInterface;

class UseZipClickListener implements DialogInterface.OnClickListener {

    final IntegrityCheckThread thread;

    UseZipClickListener(IntegrityCheckThread thread) {
        this.thread = thread;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        thread.owner.returnResult(thread.file);
    }
}
