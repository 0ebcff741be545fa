/*
 * Callback receiving the copied file, null on failure, plus the root flag.
 */
package com.welnelin.flashify.copy;

import java.io.File;

public interface CopyCallback {

    public void onCopied(File result, boolean rootAvailable);

}
