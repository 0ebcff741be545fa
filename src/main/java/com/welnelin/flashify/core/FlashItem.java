/*
 * A value object for one flash target. equals and hashCode both use all four fields with
 * null-aware comparison, so list lookups and hash sets treat two items as equal only when type,
 * name, path and label all match.
 */
package com.welnelin.flashify.core;

import java.io.Serializable;

/**
 * One file to flash: its type ("boot", "recovery" or "zip"), name, full path and the folder it is
 * in (label). Kept in the recents list, so equal items are the same file of the same type.
 */
public class FlashItem implements Serializable {

    /**
     * A fixed serial version keeps stored recents readable across class changes that leave the
     * fields compatible.
     */
    private static final long serialVersionUID = 1L;

    public String type;
    public String fileName;
    public String filePath;
    public String label;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FlashItem)) {
            return false;
        }
        FlashItem other = (FlashItem) o;
        return same(type, other.type) && same(fileName, other.fileName)
                && same(filePath, other.filePath) && same(label, other.label);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{type, fileName, filePath, label});
    }
}
