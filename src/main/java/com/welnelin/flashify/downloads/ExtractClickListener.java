/*
 * Answers the Extract choice by unzipping the recovery.img entry from the checked file in a
 * background task, whose callback returns the result to the activity.
 */
package com.welnelin.flashify.downloads;

import android.content.DialogInterface;

import com.welnelin.flashify.copy.ExtractZipTask;

class ExtractClickListener implements DialogInterface.OnClickListener {

    final IntegrityCheckThread thread;

    ExtractClickListener(IntegrityCheckThread thread) {
        this.thread = thread;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ExtractZipTask task = new ExtractZipTask(thread.file, thread.owner, new ExtractCallback(this));
        task.execute("recovery.img");
    }
}
