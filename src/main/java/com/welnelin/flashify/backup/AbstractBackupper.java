/*
 * Base for the backup destinations, kept as one shared instance per type id 0 to 3 that is created
 * on the first getInstance and reused afterwards, with the caller's activity swapped in. backup()
 * and restore() reset run state in shared fields and queue BackupRunnable or RestoreRunnable on
 * App.executor. Those workers read the same fields and call the subclass's writeBackup or
 * restoreBackup. Progress, messages, dialog changes and results travel as small task objects
 * posted through handler. Listing and syncing run on new threads and meet the cached list that
 * saveList and loadList keep serialized in the app's private storage.
 */
package com.welnelin.flashify.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.afollestad.materialdialogs.g;
import com.welnelin.flashify.App;
import com.welnelin.flashify.core.BootImage;
import com.welnelin.flashify.core.CommandLog;
import com.welnelin.flashify.core.Flasher;
import com.welnelin.flashify.core.NetworkUtils;
import com.welnelin.flashify.core.PartitionLocation;
import com.welnelin.flashify.core.ShellCommand;
import com.welnelin.flashify.core.ShellFiles;
import com.welnelin.flashify.dialogs.DownloadProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@SuppressLint({"UseSparseArrays"})
public abstract class AbstractBackupper {
    public static final int[] backupTypes = new int[]{0, 1, 2, 3};
    // init fills this only while it is null, so each getInstance for an id returns the same object
    // and all of its run state is shared between callers.
    public static HashMap<Integer, AbstractBackupper> instances;
    protected g progressDialog;
    protected Handler handler;
    protected Activity activity;
    // Last value applied by ProgressTask; setActivity uses it to redraw a rebuilt transferDialog
    // at the same point.
    protected long progress;
    protected BackupInfo backupInfo;
    protected PartitionLocation partitionInfo;
    protected String errorMessage;
    protected LoginListener loginListener;
    protected File tempFile;
    protected String imagePath;
    // Cleared at the start of each run; when set, the runnables skip finishTask so no listener
    // hears the run.
    protected boolean cancelled;
    protected DownloadProgressDialog transferDialog;
    DialogInterface.OnClickListener dismissListener = new DialogDismissListener(this);
    protected DialogInterface.OnClickListener cancelListener = new CancelTransferListener(this);
    protected ComparisonListener comparisonListener;
    protected ListCallback listCallback;
    ResultListener backupListener;
    ResultListener restoreListener;
    // 0 during backup, 1 during restore; FinishTask picks the listener by it and setActivity picks
    // the dialog title.
    int mode;

    // A Handler built with no arguments binds to the constructing thread's Looper, so the thread
    // that first calls getInstance decides where every posted task runs.
    public AbstractBackupper(Activity activity) {
        this.activity = activity;
        this.handler = new Handler();
    }

    // Plain int arithmetic: megabytes(3) gives 3 * 1024 * 1024 = 3145728.
    private int megabytes(int n) {
        return n * 1024 * 1024;
    }

    // An id other than 0 to 3 finds no entry, so the activity assignment below throws
    // NullPointerException.
    public static AbstractBackupper getInstance(Activity activity, int id) {
        init(activity);
        AbstractBackupper backupper = instances.get(id);
        backupper.activity = activity;
        return backupper;
    }

    private static void init(Activity activity) {
        if (instances == null) {
            instances = new HashMap<>();
            instances.put(0, new DropboxBackup(activity));
            instances.put(1, new BoxBackup(activity));
            instances.put(2, new SdcardBackup(activity));
            instances.put(3, new DriveBackupProvider(activity));
        }
    }

    protected abstract List<BackupInfo> listBackups(boolean saveToCache);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    protected void postProgress(long progress, long total) {
        handler.post(new ProgressTask(this, progress));
    }

    // Rebuilds the transfer dialog on the new activity, titled from mode and set to the last
    // progress; a run must have set backupInfo first, since its size is read.
    public void setActivity(Activity activity) {
        System.out.println("New context was set!");
        this.activity = activity;
        this.transferDialog = new DownloadProgressDialog(this.activity, this.cancelListener, this.dismissListener);
        this.transferDialog.setTitle(this.mode == 1 ? "Downloading..." : "Uploading...");
        this.transferDialog.updateProgress(this.progress, this.backupInfo.size);
        this.transferDialog.show();
    }

    public abstract void startLogin(Fragment fragment, LoginListener loginListener);

    public abstract void removeBackup(BackupInfo backupInfo);

    // Per-run state is reset before queuing so a previous error or cancel does not carry over.
    // Results go to listener through restoreListener.
    public void restore(BackupInfo backup, ResultListener listener) {
        this.errorMessage = null;
        this.cancelled = false;
        this.mode = 1;
        this.backupInfo = backup;
        this.restoreListener = listener;
        showMessage("Restoring " + backup.label + "...");
        // RestoreRunnable reads backupInfo from the field when it runs, so the field has to be
        // assigned before queuing.
        App.executor.execute(new RestoreRunnable(this));
    }

    // Each call with a non-null listCallback starts a new thread: ListLoader calls getRestoreList
    // there and ListDelivery hands the result back through handler. comparisonListener is only
    // stored here, for CompareTask.
    public void setListeners(ListCallback listCallback, ComparisonListener comparisonListener) {
        this.comparisonListener = comparisonListener;
        this.listCallback = listCallback;
        if (listCallback != null) {
            new Thread(new ListLoader(this)).start();
        }
    }

    public void setBackupListener(ResultListener listener) {
        this.backupListener = listener;
    }

    // Dumps the partition with dd to the app-private tmp.img, leaving errorMessage null on success
    // and backupInfo.size set to the dumped byte count.
    protected void backupPartition(String name) {
        this.tempFile = this.activity.getFileStreamPath("tmp.img");
        // Removes any leftover file so the size check below only sees this run's output.
        this.tempFile.delete();
        int n = 0;
        // A known partition size wins; otherwise BootImage.computeBootImageSize derives one from
        // the partition path.
        if (this.partitionInfo.size > 0) {
            n = this.partitionInfo.size;
        } else {
            n = BootImage.computeBootImageSize(this.partitionInfo.path);
        }
        CommandLog.log("Calculated magic partition size: " + n + " for " + name);
        this.backupInfo.size = n;
        // sizes below 3 MB are not trusted; copy the whole partition instead
        if (n != 0 && n < megabytes(3)) {
            // Example: a computed 2,000,000 is below 3145728 and becomes 0; 16777216 passes
            // through unchanged; 0 stays 0.
            n = 0;
        }
        // The command's result becomes the error text, and a null result is treated as success.
        // Source is the partition, target is tmp.img, and partitionInfo.offset goes in the last
        // argument.
        this.errorMessage = ShellCommand.runCommand(ShellFiles.ddCommand(this.partitionInfo.path, this.tempFile.getAbsolutePath(), n, 0, this.partitionInfo.offset));
        if (this.errorMessage == null) {
            ShellCommand.runCommand(ShellFiles.chmodCommand("777", this.tempFile.getAbsolutePath()));
            // A missing file, or one of at most 3145728 bytes, counts as failure whatever n was.
            if (!this.tempFile.exists() || FileUtils.sizeOf(this.tempFile) <= megabytes(3)) {
                this.errorMessage = "Something went wrong backing up the partition. Please send me the log file.";
            } else {
                this.backupInfo.size = FileUtils.sizeOf(this.tempFile);
            }
        }
    }

    protected abstract void writeBackup(String path, String label);

    public void backup(String path, String label, ResultListener listener) {
        showMessage("Backing up " + label + "...");
        this.errorMessage = null;
        this.cancelled = false;
        this.mode = 0;
        this.partitionInfo = Flasher.findPartition(label);
        this.backupListener = listener;
        // A fresh object per run: the runnables compare it by identity at the end to tell whether
        // a later run has replaced it.
        this.backupInfo = new BackupInfo();
        this.backupInfo.path = path;
        this.backupInfo.timestamp = System.currentTimeMillis();
        this.backupInfo.label = label;
        this.backupInfo.type = getType();
        this.tempFile = null;
        App.executor.execute(new BackupRunnable(this, label, path));
    }

    // Overwrites the cache file getFileName() in the private directory getDirName() with the whole
    // list. Any write error is swallowed, and loadList then reads an unreadable file as an empty
    // list.
    protected void saveList(List<BackupInfo> backups) {
        File folder = this.activity.getDir(getDirName(), Context.MODE_PRIVATE);
        File file = new File(folder, getFileName());
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
            objectOutputStream.writeObject(backups);
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(objectOutputStream);
        }
    }

    // Finds the entries that differ between the cached and online lists and posts them to
    // CompareTask, which picks the callback by the same size comparison.
    protected void compareLists(List<BackupInfo> localList, List<BackupInfo> onlineList) {
        List changed = new LinkedList();
        // List.contains uses BackupInfo.equals, so an entry counts as present only if key,
        // timestamp, path, label, size and type all match. Example: local [A] and online [A, B]
        // give [B].
        if (onlineList.size() > localList.size()) {
            for (BackupInfo backup : onlineList) {
                if (!localList.contains(backup)) {
                    changed.add(backup);
                }
            }
        } else if (localList.size() > onlineList.size()) {
            for (BackupInfo backup : localList) {
                if (!onlineList.contains(backup)) {
                    changed.add(backup);
                }
            }
        } else {
            // With equal sizes, entries are paired by path and the online one is added when its
            // size or timestamp differs. If one backup was added and another removed, the paths
            // differ and nothing is reported.
            for (BackupInfo backup : onlineList) {
                for (BackupInfo backup2 : localList) {
                    if (backup.path.equals(backup2.path) && (backup.size != backup2.size || backup.timestamp != backup2.timestamp)) {
                        changed.add(backup);
                    }
                }
            }
        }
        // Posted so the listener runs on the handler thread rather than on the sync thread.
        this.handler.post(new CompareTask(this, onlineList, localList, changed));
    }

    public abstract boolean isAvailable();

    public abstract void signOut();

    public abstract void restoreBackup(BackupInfo backupInfo);

    public void setRestoreListener(ResultListener listener) {
        this.restoreListener = listener;
    }

    protected void showMessage(String message) {
        this.handler.post(new ShowMessageTask(this, message));
    }

    public abstract int getIcon();

    // Read, append and write all happen on the calling thread; activity must be set, since
    // loadList returns null without one.
    protected void addBackup(BackupInfo backup) {
        List<BackupInfo> backups = this.loadList();
        backups.add(backup);
        this.saveList(backups);
    }

    // Unlike showMessage, the posted task reuses a progressDialog that is showing and also
    // dismisses transferDialog.
    protected void updateMessage(String message) {
        this.handler.post(new UpdateMessageTask(this, message));
    }

    public abstract List<BackupInfo> getRestoreList();

    protected void startProgress(String title) {
        this.handler.post(new StartProgressTask(this, title));
    }

    public abstract int getType();

    protected void finishTask() {
        this.handler.post(new FinishTask(this));
    }

    // Makes imagePath writable, then copies between it and the partition with dd. The command's
    // result becomes errorMessage.
    protected void writeImageToPartition() {
        ShellCommand.runCommand("chmod 666 " + this.imagePath);
        // The argument order mirrors backupPartition: source and target swap, and
        // partitionInfo.offset moves from the last argument to the one before it.
        this.errorMessage = ShellCommand.runCommand(ShellFiles.ddCommand(this.imagePath, this.partitionInfo.path, this.partitionInfo.size, this.partitionInfo.offset, 0));
    }

    protected void dismissDialog() {
        this.handler.post(new DismissTask(this));
    }

    protected void closeProgress() {
        this.handler.post(new CloseDialogTask(this));
    }

    // activity is cleared first, so ProgressTask and UpdateMessageTask posted later do nothing.
    // The dialogs are dismissed but the references are kept, and setActivity can build a new
    // transfer dialog afterwards.
    public void detach() {
        this.activity = null;
        if (this.transferDialog != null && this.transferDialog.isShowing()) {
            this.transferDialog.dismiss();
        }
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    // A new thread per call; SyncTask compares the lists before it overwrites the cache.
    protected void startSync() {
        new Thread(new SyncTask(this)).start();
    }

    // Returns null when activity is null. A missing file, a read error or a stored object that is
    // not a List all give a new empty ArrayList.
    protected List<BackupInfo> loadList() {
        List result = null;
        ObjectInputStream objectInputStream = null;
        if (this.activity != null) {
            List backups;
            File folder = this.activity.getDir(getDirName(), Context.MODE_PRIVATE);
            File file = new File(folder, getFileName());
            try {
                objectInputStream = new ObjectInputStream(new FileInputStream(file));
                Object object = objectInputStream.readObject();
                // Only the List type is checked; the elements are returned as the file held them.
                backups = object instanceof List ? (List) object : null;
            } catch (Exception e) {
                backups = null;
            } finally {
                IOUtils.closeQuietly(objectInputStream);
            }
            result = backups == null ? new ArrayList<BackupInfo>() : backups;
        }
        return result;
    }

    protected abstract String getFileName();

    protected abstract String getDirName();

    public abstract String getTitle();

    public Activity getActivity() {
        return activity;
    }

    /** Whether the destination can be reached to log in to it. */
    public boolean isOnline() {
        // Checks only the general network connection through NetworkUtils; the destination itself
        // is not contacted.
        return NetworkUtils.isNetworkConnected();
    }

    /**
     * Starts the destination's login for the shown fragment that hears when it finishes.
     */
    public void requestLogin() {
        // Only the first fragment implementing LoginListener is used, and with none nothing
        // starts. activity must be a FragmentActivity or the cast throws ClassCastException.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LoginListener) {
                startLogin(fragment, (LoginListener) fragment);
                return;
            }
        }
    }

    /** Where the SD card keeps the backup of this label and name. */
    public File getBackupFile(String label, String path) {
        // Example: label "boot" and path "a.img" give <external files
        // dir>/flashify-backup/boot/a.img.
        return new File(activity.getExternalFilesDir(null), "flashify-backup/" + label + "/" + path);
    }
}
