package com.welnelin.flashify;

/**
 * Equality and hashCode both use path and title, and both treat null fields as equal to each
 * other.
 */
class QueueItem {
	
	public QueueItem(String title, String path) {
		this.title = title;
		this.path = path;
	}
	
	public String title;
	public String path;

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QueueItem other = (QueueItem) obj;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return title + " " + path;
	}

}
