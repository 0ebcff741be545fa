/*
 * Copies a content Uri into /cache/recovery on a background thread. doInBackground delegates to
 * copyToCache, which takes one of two paths. It either returns a local file directly, or it
 * prepares /cache/recovery, streams the Uri into the app cache directory and moves it over with a
 * shell mv. onPreExecute creates progressDialog, and onPostExecute hands the CopyResult to
 * deliverResult, which closes that dialog and calls the callback. The Activity supplies the
 * content resolver and hosts the dialog, so it is used from both threads until the task ends.
 */
package com.welnelin.flashify.copy;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import b.a.a.i;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.h;
import com.welnelin.flashify.App;
import com.welnelin.flashify.core.FileTransfer;
import com.welnelin.flashify.core.ShellCommand;
import com.welnelin.flashify.core.ShellFiles;
import com.welnelin.flashify.core.ShellRunner;
import com.d.a.a_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Copies the first given Uri into /cache/recovery using root shell commands, then reports the file
 * and whether root is available to the callback on the main thread.
 */
public class CopyUriTask extends AsyncTask<Uri, Void, CopyResult> {

    private Activity activity;
    private CopyCallback callback;
    private g progressDialog;
    /**
     * When true, even a local file Uri is copied rather than used in place, and onPreExecute uses
     * the safe-location text.
     */
    private boolean copyToSafe;

    public CopyUriTask(boolean copyToSafe, Activity activity, CopyCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.copyToSafe = copyToSafe;
    }

    /**
     * Only the first Uri is read. Each failure returns a null file with the flag from i.a(); a
     * successful move returns the file in /cache/recovery with the flag set to true.
     */
    protected CopyResult copyToCache(Uri... uris) {
        Uri uri = uris[0];
        if (!copyToSafe && uri != null && ("file".equals(uri.getScheme()) || (uri.getPath() != null && new File(uri.getPath()).exists()))) {
            return new CopyResult(new File(uri.getPath()), i.a());
        }

        File root = new File("/");

        File cache = new File(root, "cache");
        File recovery = new File(cache, "recovery");

        // Make sure /cache/recovery exists and is writable
        if (!ShellFiles.fileExists(cache)) {
            // If a call in this try throws, mkdir /cache is skipped; a_2.a is given "ro" for /
            // after the mkdir whether or not it was changed first.
            try {
                if (a_2.e(root.getAbsolutePath()).equals("ro")) {
                    a_2.a(root.getAbsolutePath(), "rw");
                }
                ShellCommand.runCommand("mkdir /cache");
                a_2.a(root.getAbsolutePath(), "ro");
            } catch (Exception ignored) {
            }
        }
        if (!ShellFiles.fileExists(recovery)) {
            try {
                if (a_2.e(cache.getAbsolutePath()).equals("ro")) {
                    a_2.a(cache.getAbsolutePath(), "rw");
                }
            } catch (Exception ignored) {
            }
            // This mkdir is outside the try, so it runs even when the a_2 calls for /cache throw.
            ShellCommand.runCommand("mkdir " + recovery.getAbsolutePath());
        }
        // Runs on every copy, even when recovery already existed, so the target directory always
        // gets the "ro" check before the move.
        try {
            if (a_2.e(recovery.getAbsolutePath()).equals("ro")) {
                a_2.a(recovery.getAbsolutePath(), "rw");
            }
        } catch (Exception ignored) {
        }

        String name = FileTransfer.getFileInfo(uri, activity).name;
        // Spaces become underscores and getName drops any directory part, so "my files/boot
        // image.img" becomes "boot_image.img".
        name = new File(name.replaceAll(" ", "_")).getName();
        // Names that do not denote a file of their own (empty, "." or "..") end the copy with a
        // null file.
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            return new CopyResult(null, i.a());
        }
        // The stream is first written to the app's own cache directory, which the app can write
        // without the shell, and only then moved.
        File cacheFile = new File(App.context.getCacheDir(), name);
        File recoveryFile = new File(recovery, name);

        InputStream in = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            FileUtils.copyInputStreamToFile(in, cacheFile);
        } catch (IOException e) {
            e.printStackTrace();
            // A Uri that cannot be opened or a failed write ends with a null file; the finally
            // block still closes the stream.
            return new CopyResult(null, i.a());
        } finally {
            IOUtils.closeQuietly(in);
        }
        // Move the cached copy into /cache/recovery as root; quotes in the paths are escaped for the shell
        ShellRunner.getInstance().runCommand("mv '" + cacheFile.getAbsolutePath().replace("'", "'\\''") + "' '" + recoveryFile.getAbsolutePath().replace("'", "'\\''") + "'");
        // The shell output is not read; success is judged only by whether the target file now
        // exists.
        if (ShellFiles.fileExists(recoveryFile)) {
            return new CopyResult(recoveryFile, true);
        } else {
            return new CopyResult(null, i.a());
        }
    }

    /**
     * Runs on the main thread. Errors from dismiss are ignored so the callback is still reached; a
     * null callback drops the result.
     */
    protected void deliverResult(CopyResult result){
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        if (callback != null) {
            callback.onCopied(result.file, result.rootAvailable);
        }
    }

    @Override
    protected CopyResult doInBackground(Uri... paths) {
        return copyToCache(paths);
    }

    @Override
    protected void onPostExecute(CopyResult result) {
        deliverResult(result);
    }

    @Override
    protected void onPreExecute() {
        // Both branches pass the same builder arguments; only the text differs, "Copying to safe
        // location..." or "Processing...".
        if (copyToSafe) {
            progressDialog = new h(activity)
                    .a(true, 0)
                    .b("Copying to safe location...")
                    .c();
        } else {
            progressDialog = new h(activity)
                    .b("Processing...")
                    .a(true, 0)
                    .c();
        }
    }
}
