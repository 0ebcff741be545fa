/*
 * Deletes the private "tmpfiles" directory, where FileLoadRunnable copies picked files, together
 * with its contents. deleteQuietly swallows failures, so an undeletable file raises nothing.
 */
package com.welnelin.flashify;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;

class ClearTempFilesTask implements Runnable {

    private final FlashFragment fragment;

    ClearTempFilesTask(FlashFragment flashFragment) {
        fragment = flashFragment;
    }

    @Override
    public void run() {
        final File tempFileStorage = App.context.getDir("tmpfiles",
                Context.MODE_PRIVATE);
        FileUtils.deleteQuietly(tempFileStorage);
    }


}
