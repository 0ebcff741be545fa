/*
 * Serializable record of one backup, stored in the cached lists that saveList writes and loadList
 * reads. equals and hashCode cover key, timestamp, path, label, size and type but leave out title,
 * and compareLists relies on equals through List.contains.
 */
package com.welnelin.flashify.backup;

import java.io.Serializable;

public class BackupInfo implements Serializable {

    /**
     * A fixed value keeps saved lists readable after compatible class changes; a mismatch makes
     * loadList fall back to an empty list.
     */
    private static final long serialVersionUID = -7053933475891617118L;

    public BackupInfo() {
    }

    /**
     * Leaves timestamp 0 and title null.
     */
    public BackupInfo(String label, String path, String key, long size, int type) {
        this.label = label;
        this.path = path;
        this.key = key;
        this.size = size;
        this.type = type;
    }

    /**
     * Leaves key and title null.
     */
    public BackupInfo(int type, String path, long size, long timestamp, String label) {
        this.type = type;
        this.path = path;
        this.size = size;
        this.timestamp = timestamp;
        this.label = label;
    }

    public String key;
    public int type;
    public String path;
    public long size;
    public long timestamp;
    public String label;
    public String title;

    /**
     * Two entries that differ only in title are equal. key, path and label are compared
     * null-safely, and the exact class check means a subclass instance never equals a BackupInfo.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (object == null)
            return false;

        if (getClass() != object.getClass())
            return false;

        BackupInfo other = (BackupInfo) object;

        if (key == null) {
            if (other.key != null)
                return false;
        } else if (!key.equals(other.key))
            return false;

        if (timestamp != other.timestamp)
            return false;

        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;

        if (label== null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;

        if (size != other.size)
            return false;

        if (type != other.type)
            return false;

        return true;
    }

    /**
     * Combines the same fields as equals with the usual multiply-by-31 scheme; each long is folded
     * to an int by xoring its two 32-bit halves.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result
                + (int) (timestamp ^ (timestamp >>> 32));
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + (int) (size ^ (size >>> 32));
        result = prime * result + type;
        return result;
    }
}
