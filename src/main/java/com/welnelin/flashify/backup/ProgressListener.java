package com.welnelin.flashify.backup;

/**
 * Progress arrives as an int, while the backupper tracks progress as long.
 */
public interface ProgressListener {
    void onProgress(int progress);
}
