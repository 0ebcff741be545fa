/*
 * Stand-in for the Dropbox Sync API (not served): the linked account's files, kept in its local
 * folder. Changes under a watched path, made here or by anyone else in that folder, reach the
 * path's listeners (the folder is looked at twice a second, as long as it is there).
 */
package com.dropbox.sync.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DbxFileSystem {

    public interface PathListener {
        enum Mode {
            PATH_OR_CHILD
        }

        void onPathChange(DbxFileSystem fileSystem, DbxPath path, Mode mode);
    }

    private static final Map<File, DbxFileSystem> systems = new ConcurrentHashMap<>();

    private final File root;
    private final Map<PathListener, DbxPath> listeners = new ConcurrentHashMap<>();
    private final Map<PathListener, PathListener.Mode> modes = new ConcurrentHashMap<>();
    private final Map<PathListener, String> seen = new ConcurrentHashMap<>();
    private Thread watcher;

    private DbxFileSystem(File root) {
        this.root = root;
        root.mkdirs();
    }

    /** With no linked account (null) it fails at once with a NullPointerException. */
    public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
        File folder = account.folder.getAbsoluteFile();
        DbxFileSystem system = systems.get(folder);
        if (system == null) {
            system = new DbxFileSystem(folder);
            systems.put(folder, system);
        }
        return system;
    }

    File file(DbxPath path) {
        return new File(root, path.toString());
    }

    /** The files are local, so they are in step from the start. */
    public void awaitFirstSync() throws DbxException {
    }

    public boolean exists(DbxPath path) throws DbxException {
        return file(path).exists();
    }

    public void createFolder(DbxPath path) throws DbxException {
        if (!file(path).mkdirs() && !file(path).isDirectory()) {
            throw new DbxException("Can't create folder " + path);
        }
        changed();
    }

    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        File[] files = file(path).listFiles();
        if (files == null) {
            throw new DbxException.NotFound("No folder " + path);
        }
        Arrays.sort(files);
        List<DbxFileInfo> infos = new ArrayList<>();
        for (File f : files) {
            infos.add(new DbxFileInfo(new DbxPath(path, f.getName()), f.length(),
                    new Date(f.lastModified())));
        }
        return infos;
    }

    public DbxFile open(DbxPath path) throws DbxException {
        if (!file(path).isFile()) {
            throw new DbxException.NotFound("No file " + path);
        }
        return new DbxFile(this, path);
    }

    public DbxFile create(DbxPath path) throws DbxException {
        File f = file(path);
        f.getParentFile().mkdirs();
        if (f.exists()) {
            throw new DbxException("Already there: " + path);
        }
        return new DbxFile(this, path);
    }

    public void delete(DbxPath path) throws DbxException {
        if (!file(path).delete()) {
            throw new DbxException.NotFound("No file " + path);
        }
        changed();
    }

    /**
     * A listener added again replaces its earlier path and mode, so here one listener watches one
     * path, while the Sync API lets one listener be registered for several paths. A single daemon
     * thread checks every 500 ms and stops for good once the root folder is gone.
     */
    public synchronized void addPathListener(PathListener listener, DbxPath path, PathListener.Mode mode) {
        listeners.put(listener, path);
        modes.put(listener, mode);
        seen.put(listener, state(path));
        if (watcher == null) {
            watcher = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                        // The folder gone (the account's storage removed), there is nothing to watch.
                        if (!root.isDirectory()) {
                            return;
                        }
                        changed();
                    }
                }
            }, "dropbox-watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    /** Tells each listener whose watched path looks different now. */
    synchronized void changed() {
        for (Map.Entry<PathListener, DbxPath> entry : listeners.entrySet()) {
            PathListener.Mode mode = modes.get(entry.getKey());
            String now = state(entry.getValue());
            if (!now.equals(seen.get(entry.getKey()))) {
                seen.put(entry.getKey(), now);
                entry.getKey().onPathChange(this, entry.getValue(), mode);
            }
        }
    }

    /** The watched folder and its children (PATH_OR_CHILD, the one mode the app asks for). */
    private String state(DbxPath path) {
        File f = file(path);
        StringBuilder state = new StringBuilder().append(f.exists()).append(f.lastModified());
        File[] children = f.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                state.append('|').append(child.getName()).append(':').append(child.length())
                        .append(':').append(child.lastModified());
            }
        }
        return state.toString();
    }
}
