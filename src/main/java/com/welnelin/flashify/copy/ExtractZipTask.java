/*
 * Extracts one named entry of a zip file to an .img file beside the zip, on a background thread.
 * The entry name comes from the first execute argument. onPreExecute shows progressDialog, and
 * onPostExecute passes the output file and any stored exception to the listener.
 */
package com.welnelin.flashify.copy;

import android.app.Activity;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.h;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class ExtractZipTask extends AsyncTask<String, Void, File> {

    private File zipFile;
    private Exception error;
    private Activity activity;
    private ExtractCallback listener;
    private g progressDialog;

    public ExtractZipTask(File zipFile, Activity activity, ExtractCallback listener) {
        this.zipFile = zipFile;
        this.activity = activity;
        this.listener = listener;
    }

    protected File extractEntry(String... entries) {
        String name = entries[0];

        // A trailing .zip in any case is dropped and .img is added, so /sdcard/Boot.ZIP becomes
        // /sdcard/Boot.img and /sdcard/a.tar becomes /sdcard/a.tar.img.
        File extractedFile = new File(zipFile.getAbsoluteFile().getParentFile(), zipFile.getName().replaceFirst("(?i)\\.zip$", "") + ".img");

        ZipFile zip = null;
        InputStream in = null;
        try {
            zip = new ZipFile(zipFile);
            ZipEntry entry = zip.getEntry(name);

            in = zip.getInputStream(entry);

            FileUtils.copyInputStreamToFile(in, extractedFile);
        } catch (Exception e) {
            // The failure is kept in error rather than thrown, and the output File is still
            // returned, so callers must check the exception, not the file.
            error = e;
            e.printStackTrace();
        } finally {
            try {
                zip.close();
                in.close();
            } catch (Exception ignored) {
            }
        }
        return extractedFile;
    }

    protected void onExtracted(File file) {
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        if (listener != null) {
            listener.onExtracted(file, error);
        }
    }

    @Override
    protected File doInBackground(String... entries) {
        return extractEntry(entries);
    }

    @Override
    protected void onPostExecute(File result) {
        onExtracted(result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new h(activity)
                .a(true, 0)
                .b("Extracting...")
                .c();
    }
}
