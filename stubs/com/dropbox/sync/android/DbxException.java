/* Stand-in for the Dropbox Sync API (not served): its errors. */
package com.dropbox.sync.android;

public class DbxException extends Exception {

    public DbxException(String message) {
        super(message);
    }

    public static class Unauthorized extends DbxException {
        public Unauthorized(String message) {
            super(message);
        }
    }

    public static class NotFound extends DbxException {
        public NotFound(String message) {
            super(message);
        }
    }

    public static class Network extends DbxException {
        public Network(String message) {
            super(message);
        }
    }

    public static class NetworkConnection extends Network {
        public NetworkConnection(String message) {
            super(message);
        }
    }

    public static class NetworkTimeout extends Network {
        public NetworkTimeout(String message) {
            super(message);
        }
    }
}
