/* Stand-in for the Dropbox Sync API (not served): a path in the linked account, "/" separated. */
package com.dropbox.sync.android;

public class DbxPath {

    public static final DbxPath ROOT = new DbxPath("/");

    private final String path;

    public DbxPath(String path) {
        String clean = ("/" + path).replaceAll("/+", "/");
        this.path = clean.length() > 1 && clean.endsWith("/") ? clean.substring(0, clean.length() - 1) : clean;
    }

    public DbxPath(DbxPath parent, String name) {
        this(parent.path + "/" + name);
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return path;
    }
}
