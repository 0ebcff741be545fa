/*
 * Deletes one backup's Drive file on a background thread, then removes its entry from the
 * provider's cached list and saves that list; an IOException at any step is only printed.
 */
package com.welnelin.flashify.backup;

import java.io.IOException;
import java.util.List;

class DeleteTask implements Runnable {

	final DriveBackupProvider provider;
	final BackupInfo backupInfo;

	DeleteTask(DriveBackupProvider provider, BackupInfo backupInfo){
		this.provider = provider;
		this.backupInfo = backupInfo;
	}
	
	@Override
	public void run() {
		try {
			provider.drive.files().delete(backupInfo.key).execute();
			List<BackupInfo> backups = provider.loadList();
			if(backups != null){
				backups.remove(backupInfo);
				provider.saveList(backups);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
