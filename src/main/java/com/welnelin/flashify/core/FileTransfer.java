/*
 * Brings a user-chosen link into a local file. download works out the name and size, picks a file
 * in the private "tmpfiles" folder, then either opens the link through the content resolver or
 * makes an HTTP request. Both paths end in copyStreamToFile, which reports each chunk and then the
 * finish. The static progressListener sits behind a fixed forwarding listener, so reassigning it
 * redirects the events of a download that is already running.
 */
package com.welnelin.flashify.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Copies content: and file: links and downloads http(s): links into files, reporting progress.
 */
public class FileTransfer {

    /**
     * Hears the running download; a recreated screen points it at itself to go on hearing it.
     */
    public static FlashListener progressListener;

    /**
     * This fixed forwarder is what the copy routines receive. It reads progressListener on every
     * event, so after a null assignment events are dropped, and a new screen can take over midway.
     */
    private static final FlashListener currentListener = new FlashListener() {
        @Override
        public void onProgress(long done, long total) {
            if (progressListener != null) {
                progressListener.onProgress(done, total);
            }
        }

        @Override
        public void onFinished(boolean success, Exception e, File file) {
            if (progressListener != null) {
                progressListener.onFinished(success, e, file);
            }
        }
    };

    /**
     * Example: a content link whose provider reports the name "rom.zip" and a null size gives
     * {rom.zip, -1}, and a file link gives the File's name and length. Any other scheme, or a
     * content query with no row, falls back to the last path segment.
     */
    public static FileInfo getFileInfo(Uri uri, Context context) {
        FileInfo info = new FileInfo();
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        info.name = cursor.getString(0);
                        // isNull is checked first so an unknown size becomes -1 rather than
                        // whatever getLong returns for a null column.
                        info.size = cursor.isNull(1) ? -1 : cursor.getLong(1);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            info.name = file.getName();
            info.size = file.length();
        }
        if (info.name == null) {
            info.name = uri.getLastPathSegment();
        }
        return info;
    }

    /**
     * Copies the link's content to target; the listener hears the progress and the end.
     */
    public static void copyUriToFile(Uri uri, File target, FlashListener listener, long total) {
        InputStream in;
        try {
            in = com.welnelin.flashify.App.context.getContentResolver().openInputStream(uri);
        } catch (IOException | RuntimeException e) {
            listener.onFinished(false, e, null);
            return;
        }
        copyStreamToFile(in, target, listener, total);
    }

    /**
     * Copies in to target and closes it; the listener hears the progress and the end.
     */
    public static void copyStreamToFile(InputStream in, File target, FlashListener listener, long total) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            // The copy reads 64 KiB chunks and fires progress once per read, so a 1 MiB file gives
            // at least 16 progress calls.
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                listener.onProgress(done, total);
            }
            // The stream is closed before onFinished so the listener sees the complete file;
            // closing it again in finally has no further effect.
            out.close();
            listener.onFinished(true, null, target);
        } catch (IOException e) {
            CommandLog.logException(e);
            listener.onFinished(false, e, null);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Copies or downloads the link into the app's "tmpfiles" folder under the link's file name.
     */
    public static void download(Uri uri, Context context, FlashListener listener) {
        // Set first, so the caller also hears failures reported before any bytes are copied.
        progressListener = listener;
        FileInfo info = getFileInfo(uri, context);
        File folder = context.getDir("tmpfiles", Context.MODE_PRIVATE);
        // Wrapping the name in a File and taking getName keeps only the last path part, so a name
        // like "a/b.img" becomes "b.img" inside tmpfiles.
        File target = new File(folder, new File(info.name == null ? "download" : info.name).getName());
        String scheme = uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            copyUriToFile(uri, target, currentListener, info.size);
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    NetworkUtils.resolveUrl(uri.toString())).openConnection();
            // getResponseCode sends the request; any status of 400 or above is raised as an
            // IOException, which the catch below reports as a failure.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            // getContentLength is -1 when the server sends no length, and listeners receive that
            // as total.
            copyStreamToFile(connection.getInputStream(), target, currentListener,
                    connection.getContentLength());
        } catch (IOException e) {
            CommandLog.logException(e);
            currentListener.onFinished(false, e, null);
        }
    }
}
