/*
 * Relays upload progress to the provider only while media bytes are being sent, measuring against
 * the size in the provider's current backup entry rather than a total from the uploader.
 */
package com.welnelin.flashify.backup;

import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

class UploadProgressListener implements MediaHttpUploaderProgressListener {

	final DriveBackupProvider provider;

	UploadProgressListener(DriveBackupProvider provider){
		this.provider = provider;
	}

	@Override
	public void progressChanged(MediaHttpUploader uploader) {
		if (MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS == uploader.getUploadState())
			provider.postProgress(uploader.getNumBytesUploaded(), provider.backupInfo.size);
	}
}
