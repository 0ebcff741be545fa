package com.welnelin.flashify.copy;

import java.io.File;

/**
 * Holds the copied file, which is null on failure, and a success flag.
 */
public class CopyResult {
    File file;
    boolean success;

    public CopyResult(File file, boolean success) {
        this.file = file;
        this.success = success;
    }
}
