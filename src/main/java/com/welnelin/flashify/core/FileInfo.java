/*
 * A plain holder filled by FileTransfer.getFileInfo; name stays null when the link gives none.
 */
package com.welnelin.flashify.core;

/**
 * A link's file name and its size in bytes (-1 when unknown).
 */
public class FileInfo {
    public String name;
    public long size = -1;
}
