/*
 * Hands the extraction outcome back to the activity: the extracted file on success, or the
 * original downloaded file when extraction fails or yields nothing.
 */
package com.welnelin.flashify.downloads;

import java.io.File;

class ExtractCallback implements com.welnelin.flashify.copy.ExtractCallback {

    final ExtractClickListener outer;

    ExtractCallback(ExtractClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onExtracted(File outputFile, Exception ex) {
        if (outputFile == null || ex != null) {
            if (ex != null) {
                ex.printStackTrace();
            }
            outer.thread.owner.returnResult(outer.thread.file);
        } else {
            outer.thread.owner.returnResult(outputFile);
        }
    }
}
