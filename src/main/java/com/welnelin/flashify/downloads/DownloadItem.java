/*
 * Describes one downloadable file: its link, version, description, md5 checksum and size. Two
 * items are equal when link and version match, with null matching null. hashCode uses the same two
 * fields, so items behave consistently in hash collections while the other fields are ignored.
 * Sorting orders items by version string, highest first.
 */
package com.welnelin.flashify.downloads;

import java.io.Serializable;

public class DownloadItem implements Serializable, Comparable<DownloadItem> {

	/**
	 * Kept fixed so serialized items, such as a list saved in activity state, stay readable.
	 */
	public static final long serialVersionUID = -8904960486958398677L;
	public String mLink;
	public String mVersion;
	public String mDescription;
    public String md5sum;
    public long mSize;

    public DownloadItem() {
    }

	public DownloadItem(String link, String version, String md5sum) {
		super();
		this.mLink = link;
		this.mVersion = version;
        this.md5sum = md5sum;
	}

	public DownloadItem(String link, String version, String description, String md5sum, long size) {
		this(link, version, md5sum);
		this.mSize = size;
		this.mDescription = description;
	}

    @Override
    public int compareTo(DownloadItem other) {
        // Plain string comparison, negated: "2.0" sorts before "1.9", but "10" sorts after "9".
        // Throws when either version is null.
        return -mVersion.compareTo(other.mVersion);
    }

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DownloadItem other = (DownloadItem) obj;
		if (mLink == null) {
			if (other.mLink != null)
				return false;
		} else if (!mLink.equals(other.mLink))
			return false;
		if (mVersion == null) {
			if (other.mVersion != null)
				return false;
		} else if (!mVersion.equals(other.mVersion))
			return false;
		return true;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getLink() {
		return mLink;
	}

    public String getMd5sum() {
        return md5sum;
    }

    public long getSize() {
        return mSize;
    }

    public String getVersion() {
        return mVersion;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mLink == null) ? 0 : mLink.hashCode());
		result = prime * result + ((mVersion == null) ? 0 : mVersion.hashCode());
		return result;
	}

}
