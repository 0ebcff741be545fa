/*
 * Copies a picked Uri into the app's private "tmpfiles" directory so it can be flashed from a
 * local path. It reads the name and size through FileTransfer and checks the name against the
 * extension expected for fragment.currentFlash.type. It then either starts
 * FileTransfer.copyUriToFile with the fragment as target or posts WrongExtensionRunnable to the UI
 * thread.
 */
package com.welnelin.flashify;

import android.content.Context;
import android.net.Uri;

import com.welnelin.flashify.core.FileInfo;
import com.welnelin.flashify.core.FileTransfer;

import java.io.File;
import java.io.IOException;

class FileLoadRunnable implements Runnable {

    final FlashFragment fragment;
    private final Uri uri;
    FileLoadRunnable(FlashFragment flashFragment, Uri uri) {
        fragment = flashFragment;
        this.uri = uri;
    }

    @Override
    public void run() {
        if (fragment.getActivity() != null) {
            FileInfo info = FileTransfer.getFileInfo(uri, App.context);
            String fileName = info.name;
            long fileLength = info.size;
            final String type = fragment.currentFlash.type;
            // A null type or a null name skips the extension check, so the file is loaded anyway.
            if (type == null || fileName == null || !fragment.hasWrongExtension(type, fileName)) {
                final File tempFileStorage = App.context.getDir("tmpfiles", Context.MODE_PRIVATE);
                // A link that names no file is copied as "download", as FileTransfer does.
                fragment.currentFile = fileInDir(tempFileStorage, fileName == null ? "download" : fileName);
                FileTransfer.copyUriToFile(uri, fragment.currentFile, fragment, fileLength);
            } else {
                fragment.uiHandler.post(new WrongExtensionRunnable(this));
            }
        }
    }

    /**
     * Keeps the copy inside dir: a name such as "../x.img" resolves outside it, so only its last
     * component "x.img" is used. The same fallback applies when canonical paths cannot be read.
     */
    private static File fileInDir(File dir, String name) {
        final File file = new File(dir, name);
        try {
            // The trailing separator stops a sibling such as "tmpfiles2" from passing the prefix
            // test.
            final String dirPath = dir.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(dirPath)) {
                return file;
            }
        } catch (final IOException e) {
            // Fall back to the plain file name
        }
        return new File(dir, new File(name).getName());
    }

}
