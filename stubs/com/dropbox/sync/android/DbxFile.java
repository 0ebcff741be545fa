/*
 * Stand-in for the Dropbox Sync API (not served): an opened file of the linked account. Reads and
 * writes report their progress to the file's listeners.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DbxFile {

    public interface Listener {
        void onFileChange(DbxFile file);
    }

    private final DbxFileSystem fileSystem;
    private final DbxPath path;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile DbxFileStatus status = new DbxFileStatus(0, 0);

    DbxFile(DbxFileSystem fileSystem, DbxPath path) {
        this.fileSystem = fileSystem;
        this.path = path;
    }

    public FileInputStream getReadStream() throws DbxException, IOException {
        File file = fileSystem.file(path);
        if (!file.isFile()) {
            throw new DbxException.NotFound("No file " + path);
        }
        progress(file.length(), file.length());
        return new FileInputStream(file);
    }

    /**
     * shareIfPossible is ignored and the bytes are always copied at once, where the Sync API may
     * take the source file over instead of copying it.
     */
    public void writeFromExistingFile(File source, boolean shareIfPossible) throws DbxException, IOException {
        File target = fileSystem.file(path);
        long total = source.length();
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (FileInputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                progress(done, total);
            }
        }
        fileSystem.changed();
    }

    private void progress(long done, long total) {
        status = new DbxFileStatus(done, total);
        for (Listener listener : listeners) {
            listener.onFileChange(this);
        }
    }

    public DbxFileStatus getSyncStatus() throws DbxException {
        return status;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void close() {
        listeners.clear();
    }
}
