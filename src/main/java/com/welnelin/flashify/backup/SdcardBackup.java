/*
 * Keeps boot and recovery image backups as files under flashify-backup/<label> in the app's
 * external files directory. The constructor sets the shared boot and recovery directories and
 * creates them. getRestoreList scans both directories recursively and records each file's absolute
 * path in title, which restore and remove prefer. writeBackup copies tempFile into a given or
 * numbered file. restoreBackup copies a backup into tmp.img, falls back to shell dd if the plain
 * copy fails, and then calls writeImageToPartition.
 */
package com.welnelin.flashify.backup;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.welnelin.flashify.R;
import com.welnelin.flashify.core.CommandLog;
import com.welnelin.flashify.core.ShellCommand;
import com.welnelin.flashify.core.ShellFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class SdcardBackup extends AbstractBackupper {

    /**
     * Static, so every construction reassigns them for all instances.
     */
    private static File bootDir;
	private static File recoveryDir;

	public SdcardBackup(Activity activity) {
		super(activity);
		// create backup dirs
		bootDir = new File(activity.getExternalFilesDir(null),
				"flashify-backup/boot");
		bootDir.mkdirs();
        recoveryDir = new File(activity.getExternalFilesDir(null),
                "flashify-backup/recovery");
        recoveryDir.mkdirs();
	}

	/**
	 * Walks entries from last to first and recurses into subdirectories. Every file found gets the
	 * given label whatever its depth. A folder that cannot be listed (null) or is empty gives an
	 * empty list.
	 */
	private List<BackupInfo> scanFolder(File folder, String label) {
		List<BackupInfo> backups = new ArrayList<BackupInfo>();
		File[] files = folder.listFiles();
		if (files == null || files.length == 0) {
			return backups;
		}
		for (int i = files.length - 1; i >= 0; i--) {
			File f = files[i];
			// Skips entries that disappeared between listing and the check.
			if (!f.exists()) {
				continue;
			}
			if (f.isDirectory()) {
				backups.addAll(scanFolder(f, label));
			} else {
				BackupInfo info = new BackupInfo();
				info.path = f.getName();
				info.timestamp = f.lastModified();
				info.label = label;
				info.size = FileUtils.sizeOf(f);
				info.type = 2;
				// title holds the absolute path, which restoreBackup and removeBackup prefer for
				// locating the file.
				info.title = f.getAbsolutePath();
				backups.add(info);
			}
		}
		return backups;
	}

	@Override
	protected List<BackupInfo> listBackups(boolean saveToCache) {
		return null;
	}

	@Override
	public List<BackupInfo> getRestoreList() {
		// When flashify-backup is absent, an empty list is returned without scanning.
		if (!new File(activity.getExternalFilesDir(null), "flashify-backup")
				.exists()) {
			return new LinkedList<BackupInfo>();
		}
		List<BackupInfo> all = scanFolder(bootDir, "boot");
        all.addAll(scanFolder(recoveryDir, "recovery"));
		return all;
	}

	@Override
	public void writeBackup(String filename, String label) {
		// Unlike getRestoreList, this folder is built from the label parameter and created on
		// demand.
		File backupLabelFolder = new File(activity.getExternalFilesDir(null)
				+ "/flashify-backup", label);
		if (!backupLabelFolder.exists()) {
			backupLabelFolder.mkdirs();
		}
		File backupFile = new File(backupLabelFolder, filename);
		// check if its new
		if (filename.equals("") || filename.equals(" ")) {
			int count = 0;
			do {
				count++;
				backupInfo.path = backupInfo.label + count + ".img";
				backupFile = new File(backupLabelFolder, backupInfo.path);
			} while (backupFile.exists());
		}
		// Recording the absolute path in title lets restoreBackup and removeBackup find the file
		// directly.
		backupInfo.title = backupFile.getAbsolutePath();
		try {
			FileUtils.copyFile(tempFile, backupFile);
		} catch (IOException e) {
			// A missing label folder gets a separate message from an ordinary copy failure.
			if (!backupLabelFolder.exists()) {
				errorMessage = "Something is wrong the sdcard backup directory.\n"
						+ "This might be solved with a simple reboot of the system.";
			} else {
				errorMessage = "Error copying the file: "
						+ backupFile.toString();
			}
			e.printStackTrace();
		}
	}

	@Override
	public String getTitle() {
		return "Sdcard";
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void signOut() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

    @Override
    public void startLogin(Fragment fragment, LoginListener loginListener) {
        // do nothing
    }

	/**
	 * Copies the backup into the app-private tmp.img and hands it to writeImageToPartition. The old
	 * temp file is deleted first so stale data cannot be used.
	 */
	@Override
	public void restoreBackup(BackupInfo info) {
		File backupFile;
		// Without a title, the file is resolved from the label and path through getBackupFile.
		if (info.title != null) {
			backupFile = new File(info.title);
		} else {
			backupFile = getBackupFile(info.label, info.path);
		}
		tempFile = activity.getFileStreamPath("tmp.img");
		tempFile.delete();
		imagePath = tempFile.getAbsolutePath();
		try {
			backupFile.setReadable(true, false);
			CommandLog.log("Copy " + backupFile.getAbsolutePath() + " to "
					+ tempFile.getAbsolutePath());
			FileUtils.copyFile(backupFile, tempFile);
		} catch (IOException e) {
			CommandLog.logException(e);
			CommandLog.log("Now trying with dd");
			// file is not readable by system, use dd
			String sdcardFile = ShellFiles.resolveSdcardPath(backupFile
					.getAbsolutePath());
			ShellCommand.runCommand("chmod 666 " + shellQuote(sdcardFile));
			errorMessage = ShellCommand.runCommand(String.format(Locale.US,
					"dd if=%s of=%s", shellQuote(sdcardFile),
					shellQuote(imagePath)));
			if (errorMessage != null) {
				return;
			}
		}
		// tmp.img is made readable and writable by all users before flashing.
		ShellCommand.runCommand("chmod 666 "
				+ shellQuote(tempFile.getAbsolutePath()));
		writeImageToPartition();
	}

	private static String shellQuote(String value) {
		// Wraps the value in single quotes and replaces each embedded quote with '\'' , so a'b
		// becomes 'a'\''b' and stays one shell word.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	@Override
	public void removeBackup(BackupInfo info) {
		// title (an absolute path) wins. Otherwise the label picks the directory, and any label
		// other than boot or recovery deletes nothing.
		if (info.title != null) {
			FileUtils.deleteQuietly(new File(info.title));
		} else if (info.label.equals("boot")) {
            deleteEntry(info, bootDir);
		} else if (info.label.equals("recovery")) {
            deleteEntry(info, recoveryDir);
		}
	}

    private void deleteEntry(BackupInfo info, File dir) {
        File file = new File(dir, info.path);
        FileUtils.deleteQuietly(file);
    }

	@Override
	public int getIcon() {
		return R.drawable.ic_sdcard;
	}

	@Override
	protected String getFileName() {
		return null;
	}

	@Override
	protected String getDirName() {
		return null;
	}

}
