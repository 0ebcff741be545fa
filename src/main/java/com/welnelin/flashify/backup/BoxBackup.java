/*
 * Backs up and restores partition images to Box cloud storage through the Box Android SDK. The
 * OAuth token is kept as JSON in the "box_prefs" SharedPreferences by authStorage; the constructor
 * authenticates from it when present, and token refreshes are persisted back through it. Backups
 * live in a folder tree of package name, then device model, then "boot" and "recovery", whose ids
 * are cached in the same prefs. listBackups turns both folders into BackupInfo entries keyed by
 * Box file id, writeBackup uploads tempFile into the folder its label selects, and restoreBackup
 * downloads by that id and writes the image to the partition. Auth failures restart the OAuth flow
 * through startLogin, whose result comes back in onActivityResult under request code 100.
 */
package com.welnelin.flashify.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.BoxConnectionManagerBuilder;
import com.box.boxjavalibv2.authorization.IAuthSecureStorage;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.dao.IAuthData;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxJSONException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.filetransfer.IFileTransferListener;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;
import com.box.restclientv2.requestsbase.BoxDefaultRequestObject;
import com.box.restclientv2.requestsbase.BoxFileUploadRequestObject;
import com.welnelin.flashify.App;
import com.welnelin.flashify.FlashifyBackupAgent;
import com.welnelin.flashify.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class BoxBackup extends AbstractBackupper {

    /**
     * Replaced by startLogin and onActivityResult; authStorage and refreshListener read this field
     * at call time, so they always use whichever client is current.
     */
    BoxAndroidClient client;

    /**
     * Box folder ids filled by initFolders; each stays null until resolved or when its lookup or
     * creation failed.
     */
    private String appFolderId;
    private String deviceFolderId;
    private String bootFolderId;
    private String recoveryFolderId;

    /**
     * Token persistence for the SDK: getAuth parses the stored JSON with the current client's
     * parser and returns null when nothing is stored or parsing fails, which is what isAvailable
     * tests.
     */
    protected IAuthSecureStorage authStorage = new IAuthSecureStorage() {

        @Override
        public IAuthData getAuth() {
            String data = App.context.getSharedPreferences(
                    "box_prefs", Context.MODE_PRIVATE)
                    .getString("PREFS_KEY_AUTH_DATA", null);
            if (data != null) {
                try {
                    return client.getJSONParser().parseIntoBoxObject(data, BoxOAuthToken.class);
                } catch (BoxJSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void saveAuth(IAuthData data) {
            // Besides the token JSON, stores "expires" as an absolute wall-clock time in
            // milliseconds; for example expiresIn 3600 saved at time T gives T + 3,600,000, and
            // expiresIn 0 is treated the same way.
            try {
                BoxOAuthToken boxOAuthToken = (BoxOAuthToken) data;
                SharedPreferences.Editor editor = App.context.getSharedPreferences("box_prefs", Context.MODE_PRIVATE)
                        .edit();
                String dataString = client.getJSONParser().convertBoxObjectToJSONString(boxOAuthToken);
                editor.putString("PREFS_KEY_AUTH_DATA", dataString);
                // expiry in seconds, defaulting to one hour
                long expires = (boxOAuthToken.getExpiresIn().intValue() == 0 ? 3600L : boxOAuthToken.getExpiresIn().intValue())
                        * 1000L
                        + System.currentTimeMillis();
                // Unlike "expires", this keeps the raw expiresIn value without the one-hour
                // default.
                editor.putLong("time_valid", boxOAuthToken.getExpiresIn().intValue());
                editor.putLong("expires", expires);
                editor.commit();
                // The prefs file changed, so the backup agent is told to pick up the new token.
                FlashifyBackupAgent.notifyBackupChanged();
            } catch (BoxJSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same "box_prefs" file that holds the token, its expiry and the cached folder ids; signOut
     * clears all of them together.
     */
    private SharedPreferences prefs;
    
    /**
     * Shared by upload and download; progress is always posted against backupInfo.size, so the
     * total shown comes from the current backupInfo in both directions. The other callbacks only
     * print.
     */
    private IFileTransferListener transferListener = new IFileTransferListener() {

        @Override
        public void onProgress(long bytesTransferred) {
            System.out.println("Progress: " + bytesTransferred + "/" + backupInfo.size);
            postProgress(bytesTransferred, backupInfo.size);
        }

        @Override
        public void onComplete(String status) {
            System.out.println("Progress: Complete");
        }

        @Override
        public void onIOException(IOException ex) {
            System.out.println("Progress: Got IO exception: " + ex.toString());
        }

        @Override
        public void onCanceled() {
            System.out.println("Progress: Canceled");
        }
    };

    /**
     * Called when the SDK refreshes the token on its own; re-authenticating and saving keeps the
     * stored token and its "expires" time in step with the client.
     */
    private OAuthRefreshListener refreshListener = new OAuthRefreshListener() {

        @Override
        public void onRefresh(IAuthData data) {
            try {
                client.authenticate(data);
                client.saveAuth(authStorage);
            } catch (AuthFatalFailureException e) {
                e.printStackTrace();
            }
            Log.i("OAuth", "oauth refreshed");
        }
    };

    /**
     * Only authenticates when a parseable token is already stored; otherwise the client stays
     * unauthenticated until startLogin completes.
     */
    public BoxBackup(Activity activity) {
        super(activity);

        // Initialize the manager:
        this.client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null, null,
                new BoxConnectionManagerBuilder().build());

        prefs = App.context.getSharedPreferences("box_prefs", Context.MODE_PRIVATE);
        
        if (isAvailable()) {
            client.authenticateFromSecureStorage(authStorage);
            client.addOAuthRefreshListener(refreshListener);
        }
    }

    /**
     * A missing "expires" reads as 0, so any current time exceeds it and a refresh is attempted; a
     * token saved at T with a one-hour life is refreshed on the first check after T + 3,600,000
     * ms.
     */
    final void checkTokenExpiry() {
        final long expires = getTokenExpiry();
        System.out.println("Now: " + System.currentTimeMillis());
        System.out.println("Expire: " + expires);
        System.out.println("Check for expire: " + (System.currentTimeMillis() - expires));
        if (System.currentTimeMillis() > expires) {
            refreshToken();
        }
    }

    /**
     * Exchanges the stored refresh token for a new one, then authenticates and saves it, which
     * also rewrites "expires". Box REST, server and auth failures are only logged; any other
     * exception also signs out.
     */
    private void refreshToken() {
        String refreshToken = authStorage.getAuth().getRefreshToken();
        try {
            long start = System.currentTimeMillis();

            BoxOAuthToken oauth = client.getOAuthManager().refreshOAuth(refreshToken, "YOUR_BOX_CLIENT_ID",
                    "YOUR_BOX_CLIENT_SECRET");
            client.authenticate(oauth);
            client.saveAuth(authStorage);
            
            long finish = System.currentTimeMillis();
            long timeElapsed = finish - start;
            
            System.out.println("Refresh took: " + timeElapsed + "ms");

        } catch (BoxRestException e) {
            e.printStackTrace();
        } catch (BoxServerException e) {
            e.printStackTrace();
        } catch (AuthFatalFailureException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            signOut();
        }
    }

    /**
     * Only the first page of up to 1000 entries is read, and only file entries become backups;
     * subfolders are ignored. A null folder id gives an empty list without a network call.
     */
    private List<BackupInfo> listFiles(String folderId, String label) {
        List<BackupInfo> backups = new LinkedList<BackupInfo>();
        if (folderId != null) {
            try {
                BoxCollection response = client.getFoldersManager().getFolderItems(
                        folderId, createPagingRequest());
                for (BoxTypedObject object : response.getEntries()) {
                    if (object instanceof BoxAndroidFile) {
                        BoxAndroidFile artifact = (BoxAndroidFile) object;
                        BackupInfo backup = new BackupInfo();
                        backup.timestamp = artifact.dateModifiedAt().getTime();
                        backup.label = label;
                        backup.path = artifact.getName();
                        // Box reports size as a floating value; it is floored to whole bytes, and
                        // a missing size becomes 0.
                        backup.size = artifact.getSize() != null ? (long) Math.floor(artifact.getSize()) : 0;
                        // Type 1 is the value getType returns for this backupper.
                        backup.type = 1;
                        // The Box file id; removeBackup and restoreBackup address the file by it.
                        backup.key = artifact.getId();
                        backups.add(backup);
                    }
                }
            } catch (BoxRestException e) {
                e.printStackTrace();
            } catch (BoxServerException e) {
                e.printStackTrace();
            } catch (AuthFatalFailureException e) {
                // An auth failure relaunches login from the activity, with the current
                // loginListener receiving the result.
                startLogin(null, loginListener);
                e.printStackTrace();
            }
        }
        return backups;
    }

    /**
     * Returns the id of the child folder with this name under parentId, looking first in prefs
     * under "folder-" plus the name, then in the parent's first listing page, and creating the
     * folder when not found. A null parentId returns null without a call, and a failed lookup
     * caches nothing, so the next call tries again.
     */
    private String getOrCreateFolder(String name, String parentId) {

        String id = null;

        if (parentId != null) {
            id = prefs.getString("folder-"+name, null);
            if (id == null) { // folder id not cached yet
                try {
                    BoxCollection response = client.getFoldersManager().getFolderItems(
                            parentId, createPagingRequest());
                    for (BoxTypedObject object : response.getEntries()) {
                        if (object instanceof BoxAndroidFolder) {
                            BoxAndroidFolder boxFolder = (BoxAndroidFolder) object;
                            if (boxFolder.getName().equals(name)) {
                                id = boxFolder.getId();
                                break;
                            }
                        }
                    }
                    if (id == null) {
                        BoxFolderRequestObject folder = BoxFolderRequestObject
                                .createFolderRequestObject(name, parentId);
                        BoxFolder folderResponse = client.getFoldersManager().createFolder(folder);
                        id = folderResponse.getId();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (id != null) {
                    prefs.edit().putString("folder-" + name, id).commit();
                    FlashifyBackupAgent.notifyBackupChanged();
                }
            }
        }

        return id;
    }
    
    /**
     * Exact, case-sensitive name match against files on the first listing page only; any error
     * reports false.
     */
    private boolean hasFile(String folderId, String fileName) {
        try {
            BoxCollection response = client.getFoldersManager().getFolderItems(
                    folderId, createPagingRequest());
            for (BoxTypedObject object : response.getEntries()) {
                if (object instanceof BoxAndroidFile) {
                    BoxAndroidFile artifact = (BoxAndroidFile) object;
                    if (artifact.getName().equals(fileName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * One page of up to 1000 items from offset 0, asking for exactly the fields listFiles and
     * getOrCreateFolder read.
     */
    private BoxPagingRequestObject createPagingRequest() {
        BoxPagingRequestObject req = BoxPagingRequestObject.pagingRequestObject(1000, 0);
        req.getRequestExtras().addField("size");
        req.getRequestExtras().addField("modified_at");
        req.getRequestExtras().addField("name");
        req.getRequestExtras().addField("id");
        return req;
    }
    
    /**
     * Order matters: each folder needs its parent's id, starting from Box's root id "0". If the
     * app folder cannot be resolved, the device, boot and recovery ids all come back null.
     */
    private void initFolders() {
        appFolderId = getOrCreateFolder(App.context.getPackageName(), "0");
        System.out.println("Appfolder: " + appFolderId);
        deviceFolderId = getOrCreateFolder(
                android.os.Build.MODEL, appFolderId);
        System.out.println("DeviceFolder: " + deviceFolderId);

        bootFolderId = getOrCreateFolder("boot", deviceFolderId);
        System.out.println("BootFolder: " + bootFolderId);
        recoveryFolderId = getOrCreateFolder("recovery", deviceFolderId);
        System.out.println("RecoveryFolder: " + recoveryFolderId);
    }


    private long getTokenExpiry() {
        return App.context
                .getSharedPreferences("box_prefs", Context.MODE_PRIVATE)
                .getLong("expires", 0);
    }

    // Synchronized with writeBackup: after sign-in the replayed backup and the list sync run at
    // once. Unlocked, both created the folders, and a sync that listed before an upload finished
    // but read the saved list after it reported the new backup removed, which deleted it.
    @Override
    public synchronized List<BackupInfo> listBackups(boolean saveToCache) {
        List<BackupInfo> backups = new LinkedList<BackupInfo>();
        
        // After the first successful run the ids come from prefs, so repeated listings cost no
        // folder lookups.
        initFolders();
        
        List<BackupInfo> backup = listFiles(bootFolderId, "boot");
        List<BackupInfo> recovery = listFiles(recoveryFolderId, "recovery");
        backups.addAll(backup);
        backups.addAll(recovery);
        // Only when asked is the combined boot-plus-recovery list written as the saved list that
        // getRestoreList and removeBackup read.
        if (saveToCache) {
            saveList(backups);
        }
        return backups;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the OAuth activity's result; a cancelled login changes nothing and the listener
        // is not called.
        switch (requestCode) {
            // 100 matches the request code used in startLogin.
            case 100:
                if (resultCode != Activity.RESULT_CANCELED) {
                    BoxAndroidOAuthData oauthData = data
                            .getParcelableExtra("boxAndroidClient_oauth");
                    // A new client replaces the unauthenticated one left by startLogin. Saving
                    // goes through saveAuth, which also recomputes "expires".
                    client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET",
                            null, null, null, new BoxConnectionManagerBuilder().build());
                    client.authenticate(oauthData);
                    client.addOAuthRefreshListener(refreshListener);
                    try {
                        client.saveAuth(authStorage);
                    } catch (AuthFatalFailureException e) {
                        e.printStackTrace();
                    }
                    if (loginListener != null) {
                        // Reports success with type 1, the same value getType returns.
                        loginListener.onLoggedIn(1);
                    }
                }
                break;
        }
    }

    @Override
    public void startLogin(Fragment fragment, LoginListener listener) {
        client = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null, null,
                new BoxConnectionManagerBuilder().build());
        this.loginListener = listener;
        Intent i = OAuthActivity.createOAuthActivityIntent(activity, "YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", false);
        if (fragment == null) {
            activity.startActivityForResult(i, 100);
        } else {
            fragment.startActivityForResult(i, 100);
        }
    }

    @Override
    public void removeBackup(final BackupInfo info) {

        new Thread(new Runnable() {
            
            @Override
            public void run() {
                checkTokenExpiry();
                try {
                    client.getFilesManager().deleteFile(info.key, new BoxDefaultRequestObject());
                    List<BackupInfo> oldList = loadList();
                    if (oldList != null) {
                        oldList.remove(info);
                        saveList(oldList);
                    }
                } catch (BoxRestException e) {
                    e.printStackTrace();
                } catch (BoxServerException e) {
                    e.printStackTrace();
                } catch (AuthFatalFailureException e) {
                    startLogin(null, loginListener);
                    e.printStackTrace();
                }
                
            }
        }).start();

    }

    @Override
    public synchronized void writeBackup(final String path, final String label) {

        checkTokenExpiry();
        
        // Folders are resolved lazily here, so an upload works even if no listing has run yet.
        if (bootFolderId == null || recoveryFolderId == null) {
            initFolders();
        }

        String uploadFolderId = null;
        if (label.equals("boot")) {
            uploadFolderId = bootFolderId;
        } else {
            uploadFolderId = recoveryFolderId;
        }
        
        // A blank name is replaced by the backupInfo label plus the first free counter, for
        // example "boot1.img", then "boot2.img" if that already exists in the target folder.
        if (backupInfo.path.equals("") || backupInfo.path.equals(" ")) {
            int i = 0;
            do {
                backupInfo.path = backupInfo.label + (++i) + ".img";
            } while (hasFile(uploadFolderId, backupInfo.path));
        }
        
        FileInputStream fis = null;
        try {
            startProgress("Uploading...");
            fis = FileUtils.openInputStream(tempFile);
            
            BoxFileUploadRequestObject uploadRequestObject = BoxFileUploadRequestObject
                    .uploadFileRequestObject(uploadFolderId, backupInfo.path, fis)
                    .setListener(transferListener);
            BoxFile boxFile = client.getFilesManager().uploadFile(uploadRequestObject);
            backupInfo.key = boxFile.getId();
            // Listings carry Box's time, and the saved entry must equal its listing.
            backupInfo.timestamp = boxFile.dateModifiedAt().getTime();
            // A cancel during upload leaves the file on Box, so it is deleted again through
            // removeBackup; otherwise the entry is recorded with addBackup.
            if (cancelled) {
                removeBackup(backupInfo);
            } else {
                addBackup(backupInfo);
            }
        } catch (AuthFatalFailureException e) {
            startLogin(null, loginListener);
            errorMessage = "BOX Auth exception: " + e.toString();
        } catch (Exception e) {
            errorMessage = "BOX Upload exception: " + e.toString();
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    @Override
    public boolean isAvailable() {
        return authStorage.getAuth() != null;
    }

    @Override
    public void signOut() {
        prefs.edit().clear().commit();
    }

    @Override
    public String getTitle() {
        return "Box";
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_box_icon;
    }

    @Override
    public List<BackupInfo> getRestoreList() {
        checkTokenExpiry();
        List<BackupInfo> restoreList = loadList();
        if (restoreList == null) {
            restoreList = listBackups(true);
        } else {
            startSync();
        }
        return restoreList;
    }

    @Override
    protected String getFileName() {
        return "box_backups_list";
    }

    @Override
    protected String getDirName() {
        return "box_backups";
    }

    @Override
    public void restoreBackup(BackupInfo info) {
        checkTokenExpiry();
        File tempFile = App.context.getFileStreamPath("tmp.img");
        imagePath = tempFile.getAbsolutePath();

        startProgress("Downloading...");
        BoxDefaultRequestObject downloadRequest = new BoxDefaultRequestObject();
        try {
            client.getFilesManager().downloadFile(info.key, tempFile,
                    transferListener, downloadRequest);
            if (!cancelled && info == backupInfo) {
                updateMessage("Restoring...");
                writeImageToPartition();
            }
        } catch (AuthFatalFailureException e) {
            startLogin(null, loginListener);
            errorMessage = "BoxAuthException: " + e.toString();
            e.printStackTrace();
        } catch (Exception e) {
            errorMessage = "BoxDownloadException: " + e.toString();
            e.printStackTrace();
        }
        if (info == backupInfo) {
            tempFile.delete();
        }
    }
}
