/*
 * The immutable result of a partition lookup, read by the dd calls in Flasher; offset becomes dd's
 * seek.
 */
package com.welnelin.flashify.core;

/**
 * A partition's block device, its size in bytes (0 when unknown) and the offset at which the image
 * starts in it.
 */
public class PartitionLocation {
    public final String path;
    public final int size;
    public final int offset;

    public PartitionLocation(String path, int size, int offset) {
        this.path = path;
        this.size = size;
        this.offset = offset;
    }
}
