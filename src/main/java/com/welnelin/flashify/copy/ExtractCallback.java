/*
 * Receives the extracted image file and any exception raised while extracting.
 */
package com.welnelin.flashify.copy;

import java.io.File;

public interface ExtractCallback {

    public void onExtracted(File result, Exception error);

}
