/*
 * Finds backup folders on a device by probing fixed mount points. For each of the two path lists,
 * only the first path that exists is scanned. At most one external and one internal root therefore
 * contribute, with external results first.
 */
package com.welnelin.flashify.core;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@SuppressLint("SdCardPath")
public class ExternalStorage {

    private static final File extSdCard = new File("/extSdCard");
    private static final File externalSd = new File("/external_sd");
    private static final File sdExt = new File("/sd-ext");
    /**
     * Order sets priority: the first existing entry wins and the rest are never checked.
     */
    private static final File[] extSdPaths = {extSdCard, externalSd, sdExt};

    private static final File media0 = new File("/data/media/0");
    private static final File legacyMedia = new File("/data/media/legacy");
    private static final File sdcard = new File("/sdcard");
    private static final File externalStorage = android.os.Environment.getExternalStorageDirectory();
    private static final File internalSd = new File("/internal_sd");

    /**
     * Same first-match rule; media0 is preferred over the legacy and sdcard paths and the
     * platform's external storage directory.
     */
    private static final File[] internalSdPaths = {media0, legacyMedia, sdcard, externalStorage, internalSd
    };

    /**
     * Walks exactly four levels: a child named twrp in any case, inside it one named backups in
     * any case, then every subdirectory of each subdirectory there is returned. For root /sdcard,
     * /sdcard/TWRP/BACKUPS/abc/first would be returned, while files and shallower folders are not.
     */
    private static Collection<? extends File> findBackupFolders(File rootPath) {
        List<File> backupFolders = new LinkedList<>();
        File[] rootList = rootPath.listFiles();

        // listFiles returns null for an unreadable path or a non-directory, so each level checks
        // for null before iterating.
        if (rootList != null) {
            for (File level0 : rootList) {
                if (level0 != null && level0.isDirectory() && level0.getName()
                        != null && level0.getName().toLowerCase(Locale.US).equals("twrp")) {
                    File[] level0list = level0.listFiles();

                    if (level0list != null) {
                        for (File level1 : level0list) {
                            if (level1 != null && level1.isDirectory() && level1.getName()
                                    != null && level1.getName().toLowerCase(Locale.US).equals("backups")) {
                                File[] level1list = level1.listFiles();
                                if (level1list != null) {
                                    for (File level2 : level1list) {
                                        if (level2 != null && level2.isDirectory()) {
                                            File[] level2list = level2.listFiles();
                                            if (level2list != null) {
                                                for (File possibleBackupFolder : level2list) {
                                                    if (possibleBackupFolder != null && possibleBackupFolder.isDirectory()) {
                                                        backupFolders.add(possibleBackupFolder);
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }

                            }
                        }
                    }

                }
            }
        }

        return backupFolders;
    }

    /**
     * Returns a new list, empty when no root exists or none holds the twrp/backups layout.
     */
    public static List<File> getBackupFolders() {
        List<File> backupFolders = new LinkedList<>();
        for (File possibleFolder : extSdPaths) {
            // break stops after the first existing root even if that root holds no backups.
            if (possibleFolder.exists()) {
                backupFolders.addAll(findBackupFolders(possibleFolder));
                break;
            }
        }
        for (File possibleFolder : internalSdPaths) {
            if (possibleFolder.exists()) {
                backupFolders.addAll(findBackupFolders(possibleFolder));
                break;
            }
        }
        return backupFolders;
    }

}
