/* Stand-in for the Dropbox Sync API (not served): how far a file's transfer has come. */
package com.dropbox.sync.android;

public class DbxFileStatus {
    public final long bytesTransferred;
    public final long bytesTotal;

    DbxFileStatus(long bytesTransferred, long bytesTotal) {
        this.bytesTransferred = bytesTransferred;
        this.bytesTotal = bytesTotal;
    }
}
