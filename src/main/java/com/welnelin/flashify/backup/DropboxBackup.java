/*
 * Stores and fetches boot and recovery image backups in the linked Dropbox account, under a folder
 * named after the device model with one subfolder per label. getRestoreList sets bootPath and
 * recoveryPath, keeps a listing of each folder, and registers two path listeners that re-list a
 * folder whenever it changes. writeBackup uploads tempFile. restoreBackup downloads a backup into
 * tmp.img and then calls writeImageToPartition, while fileListener reports download progress or
 * closes the dialog on cancel. Account linking runs through startLogin and onActivityResult, which
 * share request code 10.
 */
package com.welnelin.flashify.backup;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.welnelin.flashify.FlashifyBackupAgent;
import com.welnelin.flashify.R;
import com.welnelin.flashify.core.NetworkUtils;
import com.welnelin.flashify.sync.dropbox.DropboxAccounts;
import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxException.Network;
import com.dropbox.sync.android.DbxException.NetworkConnection;
import com.dropbox.sync.android.DbxException.NetworkTimeout;
import com.dropbox.sync.android.DbxException.Unauthorized;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFile.Listener;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileStatus;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxFileSystem.PathListener;
import com.dropbox.sync.android.DbxFileSystem.PathListener.Mode;
import com.dropbox.sync.android.DbxPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DropboxBackup extends AbstractBackupper {

	/**
	 * Last listing of each folder. getRestoreList fills both, and each path listener replaces its
	 * own list after comparing it with a fresh listing.
	 */
	List<BackupInfo> bootEntries;
	List<BackupInfo> recoveryEntries;
	/**
	 * Set by getRestoreList to /<model>/boot and /<model>/recovery; the path listeners read these
	 * rather than the path they are handed.
	 */
	DbxPath bootPath, recoveryPath;

	public DropboxBackup(Activity activity) {
		super(activity);
	}

	/**
	 * Builds one BackupInfo per child of path, using the child's name, size and modification time,
	 * and the folder's own name (such as "boot") as the label. A missing folder yields an empty
	 * list instead of an error.
	 */
	private List<BackupInfo> listEntries(DbxFileSystem fileSystem, DbxPath path) throws DbxException {
		List<BackupInfo> entryList = new ArrayList<BackupInfo>();
		if (fileSystem.exists(path)) {
			List<DbxFileInfo> infoList = fileSystem.listFolder(path);
			for (DbxFileInfo info : infoList) {
				entryList.add(new BackupInfo(0, info.path.getName(), info.size,
						info.modifiedTime.getTime(), path.getName()));
			}
		}
		return entryList;
	}

	PathListener bootListener = new PathListener() {
		@Override
		public void onPathChange(DbxFileSystem dbxFileSystem, DbxPath dbxPath,
				Mode mode) {
			try {
				List<BackupInfo> newList = listEntries(dbxFileSystem, bootPath);
				// The previous snapshot goes to compareLists before it is overwritten, so the next
				// change is compared against this listing.
				compareLists(bootEntries, newList);
				bootEntries = newList;
			} catch (DbxException e) {
				e.printStackTrace();
			}
		}
	};

	PathListener recoveryListener = new PathListener() {
		@Override
		public void onPathChange(DbxFileSystem dbxFileSystem, DbxPath dbxPath,
				Mode mode) {
			try {
				List<BackupInfo> newList = listEntries(dbxFileSystem,
						recoveryPath);
				// Same ordering as the boot listener, applied to the recovery folder.
				compareLists(recoveryEntries, newList);
				recoveryEntries = newList;
			} catch (DbxException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Fires on each sync change of the file being downloaded. It reports progress, or on cancel
	 * closes the transfer dialog and detaches itself.
	 */
	Listener fileListener = new Listener() {
		@Override
		public void onFileChange(DbxFile dbxFile) {
			if (cancelled) {
				// Errors while closing the dialog are ignored so the listener is still removed.
				try {
					if (transferDialog != null && transferDialog.isShowing()) {
						transferDialog.dismiss();
					}
				} catch (Exception ignore) {
				}
				dbxFile.removeListener(fileListener);
				return;
			}
			try {
				// Progress comes from the sync status's transferred and total byte counts.
				DbxFileStatus status = dbxFile.getSyncStatus();
				postProgress(status.bytesTransferred, status.bytesTotal);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected String getFileName() {
		return null;
	}

	@Override
	protected String getDirName() {
		return null;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_dropbox_icon;
	}

	@Override
	protected List<BackupInfo> listBackups(boolean saveToCache) {
		return null;
	}

	@Override
	public List<BackupInfo> getRestoreList() {

		List<BackupInfo> allEntries = new ArrayList<BackupInfo>();
		// Without a linked account, an empty list is returned and no listener is registered.
		DbxAccountManager accountManager = DropboxAccounts
				.getAccountManager();
		if (!accountManager.hasLinkedAccount()) {
			System.out.println("Returning empty: No linked account");
			return allEntries;
		}
		// A child of the Dropbox root named after Build.MODEL; a device whose model is "Nexus 5"
		// uses "/Nexus 5".
		DbxPath ROOT = new DbxPath(DbxPath.ROOT, Build.MODEL);
		try {
			DbxFileSystem fileSystem = DbxFileSystem
					.forAccount(accountManager.getLinkedAccount());
			// The first sync is awaited only when a network is connected, so an offline call does
			// not wait on it.
			if (NetworkUtils.isNetworkConnected()) {
				fileSystem.awaitFirstSync();
			}
			if (!fileSystem.exists(ROOT)) {
				fileSystem.createFolder(ROOT);
			}
			bootPath = new DbxPath(ROOT, "boot");
			recoveryPath = new DbxPath(ROOT, "recovery");

			List<BackupInfo> ent = listEntries(fileSystem, bootPath);
			List<BackupInfo> rec = listEntries(fileSystem, recoveryPath);
			// The snapshots are stored before the listeners are added, so the first change has
			// something to compare against.
			bootEntries = ent;
			recoveryEntries = rec;
			allEntries.addAll(bootEntries);
			allEntries.addAll(recoveryEntries);
			fileSystem
					.addPathListener(bootListener, bootPath, Mode.PATH_OR_CHILD);
			fileSystem.addPathListener(recoveryListener, recoveryPath,
					Mode.PATH_OR_CHILD);
		} catch (Unauthorized unauthorized) {
			unauthorized.printStackTrace();
		} catch (DbxException e) {
			e.printStackTrace();
		}
		return allEntries;
	}

	@Override
	public void writeBackup(String filename, String label) {
		int count = 0;
		DbxAccountManager accountManager = DropboxAccounts
				.getAccountManager();
		// The target folder comes from backupInfo.label, not from the label parameter.
		DbxPath backupPath = new DbxPath("/" + Build.MODEL + "/" + backupInfo.label);
		DbxFileSystem fileSystem = null;
		DbxPath targetPath = null;
		DbxFile file = null;
		try {
			fileSystem = DbxFileSystem.forAccount(accountManager
					.getLinkedAccount());
			// A blank path (empty or a single space) means a new backup. Counting from 1, label
			// "boot" tries boot1.img, boot2.img and so on until a name is free, and the chosen
			// name is stored in backupInfo.path.
			if (backupInfo.path.equals("") || backupInfo.path.equals(" ")) {
				// pick the first unused file name
				boolean exists = true;
				while (exists) {
					count++;
					backupInfo.path = backupInfo.label + count + ".img";
					targetPath = new DbxPath(backupPath, backupInfo.path);
                    exists = fileSystem.exists(targetPath);
				}
			} else {
				// don't look for if its exists, override!
				targetPath = new DbxPath(backupPath, backupInfo.path);
			}
			// create a new file or open the old one
			if (fileSystem.exists(targetPath)) {
				file = fileSystem.open(targetPath);
			} else {
				file = fileSystem.create(targetPath);
			}
            file.writeFromExistingFile(tempFile, false);
			file.close();
		} catch (Unauthorized unauthorized) {
			unauthorized.printStackTrace();
			errorMessage = "Dropbox error. Unauthorized exception";
		} catch (DbxException e) {
			e.printStackTrace();
			errorMessage = "Dropbox error: " + e.getMessage();
			if (file != null) {
				file.close();
				// delete it if it cant be written
				try {
					if (fileSystem != null) {
						fileSystem.delete(targetPath);
					}
				} catch (DbxException ignore) {
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			errorMessage = "I/O Error: " + e.getMessage();
			if (file != null) {
				file.close();
			}
		}

	}

	@Override
	public String getTitle() {
		return "Dropbox";
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public boolean isAvailable() {
		DbxAccountManager manager = DropboxAccounts.getAccountManager();
		return manager.hasLinkedAccount();
	}

	@Override
	public void signOut() {
		DbxAccountManager manager = DropboxAccounts.getAccountManager();
		manager.unlink();
		FlashifyBackupAgent.notifyBackupChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 matches the one passed to startLink in startLogin.
		if (requestCode == 10) {
			if (resultCode == Activity.RESULT_OK) {
				if (loginListener != null) {
					loginListener.onLoggedIn(0);
				}
				FlashifyBackupAgent.notifyBackupChanged();
			}
		}
	}

    @Override
    public void startLogin(Fragment fragment, LoginListener loginListener) {
        // The listener is kept for onActivityResult. Linking starts only when no account is linked
        // yet, and a null fragment starts it from the activity. Any exception becomes a short
        // toast.
        this.loginListener = loginListener;
        try {
            DbxAccountManager accountManager = DropboxAccounts.getAccountManager();
            if (accountManager != null && !accountManager.hasLinkedAccount()) {
                if (fragment == null) {
                    accountManager.startLink(activity, 10);
                } else {
                    accountManager.startLinkFromSupportFragment(fragment, 10);
                }
            }
        } catch (Exception e) {
            Toast.makeText(
                    activity,
                    "Dropbox connection error. Please try again.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Downloads the backup into the app-private tmp.img, points imagePath at it and hands over to
     * writeImageToPartition.
     */
    @Override
    public void restoreBackup(final BackupInfo info) {
        File tmpFile = activity.getFileStreamPath("tmp.img");
        // imagePath must point at tmp.img before writeImageToPartition runs, since the download is
        // written there.
        imagePath = tmpFile.getAbsolutePath();
        DbxFile openedFile = null;

        try {
            DbxAccountManager accountManager = DropboxAccounts.getAccountManager();
            DbxPath backupPath = new DbxPath("/" + Build.MODEL + "/" + info.label + "/" + info.path);
            DbxFileSystem fileSystem = DbxFileSystem.forAccount(accountManager
                    .getLinkedAccount());

            // The progress dialog is started before the file is opened, so fileListener has
            // something to update or dismiss.
            startProgress("Downloading...");
            openedFile = fileSystem.open(backupPath);
            openedFile.addListener(fileListener);
            FileInputStream inputStream = openedFile.getReadStream();
            // Copying happens only when not cancelled and the requested info.path equals
            // backupInfo.path. Otherwise the stream is left unread and the finally block closes
            // the file.
            if (cancelled || !info.path.equals(backupInfo.path)) {
                System.out.println("finished with cancel!");
            } else {
                FileOutputStream fos = new FileOutputStream(tmpFile);
                updateMessage("Copying to temporary file...");
                try {
                    IOUtils.copy(inputStream, fos);
                } finally {
                    fos.close();
                }
                inputStream.close();
                updateMessage("Restoring...");
                writeImageToPartition();
            }

        } catch (DbxException e) {
            errorMessage = e.getLocalizedMessage();
            // Exact class comparison picks a short message: NetworkTimeout gives "Network
            // timeout.", while any other DbxException keeps its localized message.
            Class<? extends DbxException> clazz = e.getClass();
            if (clazz == NetworkConnection.class) {
                errorMessage = "No network connection.";
            } else if (clazz == NetworkTimeout.class) {
                errorMessage = "Network timeout.";
            } else if (clazz == Network.class) {
                errorMessage = "Network error.";
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
        } catch (Exception e) {
            errorMessage = e.getMessage();
        } finally {
            if (openedFile != null) {
                // The listener is removed before closing, so no progress or cancel handling runs
                // against a closed file.
                openedFile.removeListener(fileListener);
                try {
                    openedFile.close();
                } catch (Exception ignore) {
                }
            }
        }
        // tmp.img is deleted once the restore attempt ends, whether it succeeded, failed or was
        // skipped.
        tmpFile.delete();
    }

    @Override
	public void removeBackup(BackupInfo info) {
		try {
			DbxAccountManager accountManager = DropboxAccounts
					.getAccountManager();
			DbxFileSystem fileSystem = DbxFileSystem
					.forAccount(accountManager.getLinkedAccount());
			// Uses the same /<model>/<label>/<path> layout as restoreBackup. Failures are only
			// printed.
			DbxPath deletePath = new DbxPath("/" + Build.MODEL + "/" + info.label + "/" + info.path);
			fileSystem.delete(deletePath);
		} catch (Unauthorized unauthorized) {
			unauthorized.printStackTrace();
		} catch (DbxException e) {
			e.printStackTrace();
		}
	}
}
