package com.welnelin.flashify.backup;

import com.welnelin.flashify.core.FlashListener;

import java.io.File;

/**
 * Forwards byte counts to the provider's progress. Completion is ignored because restoreBackup
 * carries on after the copy returns.
 */
class DownloadListener implements FlashListener {

	final DriveBackupProvider provider;

	DownloadListener(DriveBackupProvider provider){
		this.provider = provider;
	}
	
	@Override
	public void onProgress(long written, long total) {
		provider.postProgress(written, total);
	}

	@Override
	public void onFinished(boolean success, Exception e, File f) {}
}
