/*
 * Gson mapping for one file entry: name, size kept as a string, md5 and path.
 */
package com.welnelin.flashify.downloads;

import com.google.gson.annotations.SerializedName;

public class GooImItem {

    @SerializedName("filename")
    public String filename;

    @SerializedName("filesize")
    public String filesize;

    @SerializedName("md5")
    public String md5;

    @SerializedName("path")
    public String path;

}
