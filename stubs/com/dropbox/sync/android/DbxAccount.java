/* Stand-in for the Dropbox Sync API (not served): the linked account. */
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {
    final File folder;

    DbxAccount(File folder) {
        this.folder = folder;
    }
}
