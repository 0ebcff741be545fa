/*
 * Backs up and restores partition images with Google Drive under the account saved in private
 * preferences. Backups live in a folder tree of app package, device model, then boot and recovery.
 * buildFolders looks up or creates those folders and caches their ids, and listing and writing
 * both depend on them. Uploads run resumably and report progress through UploadProgressListener,
 * downloads report through DownloadListener, and deletion runs on its own thread via DeleteTask.
 * Authorization screens answer through onActivityResult: request code 1 carries a chosen account
 * and 2 a consent decision.
 */
package com.welnelin.flashify.backup;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.Fragment;

import com.welnelin.flashify.FlashifyBackupAgent;
import com.welnelin.flashify.R;
import com.welnelin.flashify.core.FileTransfer;
import com.welnelin.flashify.core.FlashListener;
import com.welnelin.flashify.core.NetworkUtils;
import com.welnelin.flashify.core.ShellCommand;
import com.welnelin.flashify.core.ShellFiles;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DriveBackupProvider extends AbstractBackupper {

	/**
	 * Set while buildFolders runs, and always read and written under lock, so writeBackup can tell
	 * a build in progress from one that has failed.
	 */
	private boolean buildingFolders = false;
	private static final Object lock = "LOCK";

	private static final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/drive",
			"https://www.googleapis.com/auth/drive.appdata", "https://www.googleapis.com/auth/drive.file",
			"https://www.googleapis.com/auth/drive.metadata.readonly", "https://www.googleapis.com/auth/drive.readonly");

	/**
	 * Holds the account name under "account" and each folder id under "folder-" plus the folder's
	 * title; clearing it forgets both at once.
	 */
	private SharedPreferences prefs;

	private GoogleAccountCredential credential;

	private MediaHttpUploaderProgressListener uploadProgressListener = new UploadProgressListener(this);
	/**
	 * Both listeners keep this provider and forward byte counts to its postProgress.
	 */
	private FlashListener downloadListener = new DownloadListener(this);

	// Volatile, as writeBackup waits for ids that another thread's buildFolders sets.
	private volatile String appFolderId;
	private volatile String deviceFolderId;
	private volatile String bootFolderId;
	private volatile String recoveryFolderId;

	/**
	 * Built only once an account name is known, so it stays null until a saved or chosen account
	 * exists; DeleteTask reaches it directly.
	 */
	Drive drive;

	public DriveBackupProvider(Activity activity){
		super(activity);

		prefs = activity.getSharedPreferences("drive_prefs", Context.MODE_PRIVATE);

		credential = GoogleAccountCredential.usingOAuth2(activity, SCOPES);

		if (isAvailable()) {
			String name = getSavedAccount();
			credential.setSelectedAccountName(name);
			drive = buildDrive(credential);
		}
	}

	private Drive buildDrive(GoogleAccountCredential credential){
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(NetworkUtils.resolveUrl(Drive.DEFAULT_ROOT_URL)).setApplicationName("Flashify Release").build();
	}

	/**
	 * Maps each listed Drive file to a BackupInfo whose key is the Drive id, timestamp the
	 * creation time in milliseconds, label the given partition type and type this provider's type.
	 */
	private List<BackupInfo> listFiles(String parent, String type) {
		List<BackupInfo> backups = new LinkedList<BackupInfo>();
		try {
			Drive.Files.List request = drive.files().list();
			// Only non-folder, non-trashed children of the given folder are listed. On an
			// IOException null comes back.
			request.setQ(String.format(Locale.US, "'%s' in parents and trashed = false and mimeType != '%s'", parent, "application/vnd.google-apps.folder"));
			FileList fileList = request.execute();
			List<File> files = fileList.getItems();
			for (File file : files) {
				BackupInfo backupInfo = new BackupInfo();
				backupInfo.key = file.getId();
				backupInfo.timestamp = file.getCreatedDate().getValue();
				backupInfo.path = file.getTitle();
				backupInfo.label = type;
				backupInfo.size = file.getFileSize();
				backupInfo.type = getType();
				backups.add(backupInfo);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return backups;
	}

	/**
	 * Returns a folder's id by trying the preference cache, then a search under parentId, then
	 * creating the folder; a null parent yields null, so one failed level leaves every folder
	 * below it null as well.
	 */
	private String getOrCreateFolder(String folderName, String parentId){
		if(parentId == null)
			return null;

		// The cache key uses only the title, so folders with the same title under different
		// parents share one entry.
		String folderId = prefs.getString("folder-" + folderName, null);
		if(folderId != null)
			return folderId;

		try {
			Drive.Files.List request = drive.files().list();
			request.setQ(String.format(Locale.US, "title = '%s' and trashed = false and mimeType = '%s' and '%s' in parents", folderName, "application/vnd.google-apps.folder", parentId));
			do {
				FileList files = request.execute();
				// The break leaves only this page's loop; paging continues, so a match on a later
				// page replaces an earlier one.
				for(File f : files.getItems()){
					if(f.getTitle().equals(folderName)){
						folderId = f.getId();
						break;
					}
				}

				request.setPageToken(files.getNextPageToken());
			} while(request.getPageToken() != null && request.getPageToken().length() > 0);
		} catch (UserRecoverableAuthIOException e) {
			// Consent is requested with code 2 and null returns for now; onActivityResult handles
			// the answer.
			getActivity().startActivityForResult(e.getIntent(), 2);
			return null;
		} catch(IOException e){
			e.printStackTrace();
			return null;
		}

		// A folder is created only when the search found nothing.
		if(folderId == null){
			File body = new File();
			body.setTitle(folderName);
			body.setMimeType("application/vnd.google-apps.folder");
			ParentReference pr = new ParentReference();
			pr.setId(parentId);
			body.setParents(Arrays.asList(pr));

			try {
				final File file = drive.files().insert(body).execute();
				folderId = file.getId();
			} catch (IOException e) {
				// A failed insert leaves folderId null, so nothing is cached and the next call
				// searches again.
				e.printStackTrace();
			}
		}

		// commit writes synchronously, so the id is stored before
		// FlashifyBackupAgent.notifyBackupChanged runs.
		if(folderId != null){
			prefs.edit().putString("folder-" + folderName, folderId).commit();
			FlashifyBackupAgent.notifyBackupChanged();
		}

		return folderId;
	}

	/**
	 * An IOException counts as absent, which ends writeBackup's name search at the current
	 * candidate.
	 */
	private boolean fileExists(String parentFolder, String name){
		try {
			Drive.Files.List request = drive.files().list();
			request.setQ(String.format(Locale.US, "title = '%s' and '%s' in parents and trashed = false and mimeType != '%s'", name, parentFolder, "application/vnd.google-apps.folder"));
			FileList files = request.execute();
			return !files.getItems().isEmpty();
		} catch (IOException e) {
			return false;
		}
	}

	private void saveAccountName(String name){
		prefs.edit().putString("account", name).commit();
	}

	private String getSavedAccount(){
		return prefs.getString("account", null);
	}

	/**
	 * Resolves root, package name, Build.MODEL, then boot and recovery in order, each parent id
	 * feeding the next call. Ids are assigned outside lock, so a writeBackup sleeping under lock
	 * still sees them, while the final flag reset waits until that waiter releases lock.
	 */
	private void buildFolders(){

		synchronized (lock) {
			buildingFolders = true;
		}

		appFolderId = getOrCreateFolder(getActivity().getPackageName(), "root");
		System.out.println("Appfolder: " + appFolderId);

		deviceFolderId = getOrCreateFolder(Build.MODEL, appFolderId);
		System.out.println("DeviceFolder: " + deviceFolderId);

		bootFolderId = getOrCreateFolder("boot", deviceFolderId);
		System.out.println("BootFolder: " + bootFolderId);

		recoveryFolderId = getOrCreateFolder("recovery", deviceFolderId);
		System.out.println("RecoveryFolder: " + recoveryFolderId);

		synchronized (lock) {
			buildingFolders = false;
		}
	}

	@Override
	public List<BackupInfo> listBackups(boolean saveToCache) {
		List<BackupInfo> backupList = new LinkedList<BackupInfo>();

		// Folder ids are resolved first so both listings below have parents to query.
		buildFolders();

		List<BackupInfo> bootBackups = listFiles(bootFolderId, "boot");
		List<BackupInfo> recoveryBackups = listFiles(recoveryFolderId, "recovery");
		// A listing that failed keeps the cached list, if any, in place of the fetched one.
		if (bootBackups == null || recoveryBackups == null) {
			List<BackupInfo> cached = loadList();
			return cached != null ? cached : backupList;
		}

		backupList.addAll(bootBackups);
		backupList.addAll(recoveryBackups);

		// When saveToCache is true, the fetched list becomes the cached list that loadList returns.
		if(saveToCache)
			saveList(backupList);

		return backupList;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Code 1 comes from the account chooser, code 2 from the consent screen that
		// getOrCreateFolder opens.
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					drive = buildDrive(credential);
					// Folder ids belong to an account, so the chosen account looks its own up again.
					prefs.edit().clear().commit();
					appFolderId = deviceFolderId = bootFolderId = recoveryFolderId = null;
					saveAccountName(accountName);
					
					// The value 3 matches getType().
					if(loginListener != null)
						loginListener.onLoggedIn(3);
				}
			}
			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				// When consent is granted, setListeners runs again with the listeners already
				// held; otherwise the account chooser opens, and its result returns as code 1.
				setListeners(listCallback, comparisonListener);
			} else {
				getActivity().startActivityForResult(credential.newChooseAccountIntent(), 1);
			}
			break;
		}
	}

	@Override
	public void startLogin(Fragment fragment, LoginListener listener) {

		loginListener = listener;

		// Without usable Play services only the error dialog shows, and no chooser opens.
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (available != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(available, getActivity(), 145).show();
		} else {
			// Launching from a given fragment sends the chooser's result to that fragment's
			// onActivityResult instead of the activity's.
			if (fragment != null)
				fragment.startActivityForResult(credential.newChooseAccountIntent(), 1);
			else
				getActivity().startActivityForResult(credential.newChooseAccountIntent(), 1);
		}
	}

	@Override
	public void removeBackup(BackupInfo backupInfo) {
		// Returns at once; the deletion and the list update run on a new thread.
		new Thread(new DeleteTask(this, backupInfo)).start();
	}

	@Override
	protected void writeBackup(String path, String whichPartition) {
		ShellCommand.runCommand(ShellFiles.chmodCommand("777", tempFile.getAbsolutePath()));

		synchronized (lock) {
			// Give a running folder build up to 20 seconds to finish
			if(buildingFolders){
			    int tries = 0;
			    // The wait ends as soon as both ids are set, or after 20 one-second tries;
			    // interrupts are ignored.
			    while(tries < 20 && (bootFolderId == null || recoveryFolderId == null)){
			    	try {
						System.out.println("Waiting for folders to be built");
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				    tries++;
			    }
			}

			// With no build running and an id still missing, folders are built here on this thread
			// while lock is held, so another writer waits for it.
			if(bootFolderId == null || recoveryFolderId == null) {

				if(!buildingFolders){
					buildFolders();
					System.out.println("Left lock");
				}

			}
		}
				
		// Missing ids end the write with an error message that depends on connectivity, and
		// nothing is uploaded.
		if (bootFolderId == null || recoveryFolderId == null) {
			if(NetworkUtils.isNetworkConnected())
				errorMessage = "Drive Error. The boot and recovery folders aren't setup.";
			else
				errorMessage = "Upload error. You need an internet connection.";
			return;
		}
		
		String folderId = whichPartition.equals("boot") ? bootFolderId : recoveryFolderId;
		System.out.println("Parent id found: " + folderId);

		// An empty or single-space path gets the first free name of label plus counter, e.g.
		// "boot1.img", which is also the Drive title below.
		if(backupInfo.path.equals("") || backupInfo.path.equals(" ")){
			int v = 0;
			// Each round checks Drive, so with boot1.img and boot2.img present the result is
			// boot3.img.
			do{
				v++;
				backupInfo.path = backupInfo.label + v + ".img";
			} while(fileExists(folderId, backupInfo.path));
		}

		File body = new File();
		body.setTitle(backupInfo.path);
		body.setMimeType("application/octet-stream");
		ParentReference pr = new ParentReference();
		pr.setId(folderId);
		body.setParents(Arrays.asList(pr));

		try {
			startProgress("Uploading...");

			FileContent mediaContent = new FileContent("application/octet-stream", tempFile);
			Drive.Files.Insert insert = drive.files().insert(body, mediaContent);

			MediaHttpUploader mediaHttpUploader = insert.getMediaHttpUploader();
			// Disabling direct upload makes the upload resumable in chunks of the minimum size, so
			// progressChanged fires after each chunk.
			mediaHttpUploader.setDirectUploadEnabled(false);
			mediaHttpUploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
			mediaHttpUploader.setProgressListener(uploadProgressListener);

			final File file = insert.execute();
			backupInfo.key = file.getId();
			// Listings carry Drive's time, and the saved entry must equal its listing.
			backupInfo.timestamp = file.getCreatedDate().getValue();
			// A cancelled write deletes the just-uploaded file again through removeBackup;
			// otherwise the entry is added to the list.
			if(cancelled)
				removeBackup(backupInfo);
			else
				addBackup(backupInfo);

		} catch (UnknownHostException e){
			errorMessage = "Drive upload error. You need an internet connection.";
			e.printStackTrace();
		} catch (IOException e) {
			errorMessage = "Drive Upload exception: " + e.toString();
			e.printStackTrace();
		}
	}

	@Override
	public boolean isAvailable() {
		// A saved account name is the only test, so signOut, which clears preferences, makes this
		// false.
		return getSavedAccount() != null;
	}

	@Override
	public void signOut(){
		prefs.edit().clear().commit();
	}
	
	@Override
	public void restoreBackup(BackupInfo backupInfo) {
		// The image is downloaded to tmp.img in app-private storage, and imagePath points there
		// for writeImageToPartition.
		java.io.File output = getActivity().getFileStreamPath("tmp.img");
		imagePath = output.getAbsolutePath();

		startProgress("Downloading...");

		try {
			File file = drive.files().get(backupInfo.key).execute();
			// Metadata is fetched first for the download URL and size; the content is then read
			// through the drive's authorized request factory.
			HttpResponse response = drive.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute();

			FileTransfer.copyStreamToFile(response.getContent(), output, downloadListener, file.getFileSize());
			
			// The reference comparison means only the provider's current backupInfo object is
			// written to the partition and has its file deleted.
			if(!cancelled && backupInfo == this.backupInfo){
				updateMessage("Restoring...");
				writeImageToPartition();
			}
		} catch(IOException e){
			errorMessage = "Drive download error: " + e.toString();
			e.printStackTrace();
		}
		
		if(backupInfo == this.backupInfo)
			output.delete();
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_drive_icon;
	}

	@Override
	public List<BackupInfo> getRestoreList() {
		List<BackupInfo> backups = loadList();

		if(backups == null) {
			backups = listBackups(true);
		} else {
			startSync();
		}

		return backups;
	}

	@Override
	protected String getFileName() {
		return "drive_backups_list";
	}

	@Override
	protected String getDirName() {
		return "drive_backups";
	}

	@Override
	public String getTitle() {
		return "Google Drive";
	}

	@Override
	public int getType() {
		// Stored in each listed BackupInfo's type and passed to onLoggedIn after an account is
		// chosen.
		return 3;
	}
}
