package com.welnelin.flashify;

/**
 * What the backuppers report when the destination turned the login down (Dropbox: "Dropbox
 * error. Unauthorized exception").
 */
class BackupExecutor {
    static final String LOGIN_MESSAGE = "Unauthorized";
}
