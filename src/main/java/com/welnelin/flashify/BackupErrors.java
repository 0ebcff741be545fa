/*
 * Holds the text that the backuppers share for a refused login.
 */
package com.welnelin.flashify;

/**
 * What the backuppers report when the destination turned the login down (Dropbox: "Dropbox
 * error. Unauthorized exception").
 */
class BackupErrors {
    static final String LOGIN_MESSAGE = "Unauthorized";
}
