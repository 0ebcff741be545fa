/* Stand-in for the Dropbox Sync API (not served): what a folder listing tells of an entry. */
package com.dropbox.sync.android;

import java.util.Date;

public class DbxFileInfo {
    public final DbxPath path;
    public final long size;
    public final Date modifiedTime;

    DbxFileInfo(DbxPath path, long size, Date modifiedTime) {
        this.path = path;
        this.size = size;
        this.modifiedTime = modifiedTime;
    }
}
