/*
 * Progress and completion callbacks used by FileTransfer; total is -1 when the size is unknown.
 */
package com.welnelin.flashify.core;

import java.io.File;

/**
 * Hears how a copy or download into a file goes.
 */
public interface FlashListener {

    void onProgress(long done, long total);

    void onFinished(boolean success, Exception e, File file);
}
