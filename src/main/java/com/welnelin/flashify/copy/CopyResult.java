package com.welnelin.flashify.copy;

import java.io.File;

/**
 * Holds the copied file, which is null on failure, and whether root is available.
 */
public class CopyResult {
    File file;
    boolean rootAvailable;

    public CopyResult(File file, boolean rootAvailable) {
        this.file = file;
        this.rootAvailable = rootAvailable;
    }
}
