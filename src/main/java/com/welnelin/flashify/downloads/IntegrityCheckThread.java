/*
 * Checks a downloaded file's checksum on its own thread, then reports back on the activity's
 * handler. The constructor shows a progress dialog and starts the thread itself, so creating one
 * is enough to begin. run verifies the MD5 sum and deletes a bad file. For philz or twrp zips on a
 * device with a recovery partition, it also looks for a recovery.img entry. Depending on the
 * outcome, onIntegrityChecked then returns the file, offers to extract the image, downloads again
 * or warns the user.
 */
package com.welnelin.flashify.downloads;

import android.widget.Toast;

import com.afollestad.materialdialogs.b_2;
import com.welnelin.flashify.core.ActivityUtils;
import com.welnelin.flashify.core.Flasher;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class IntegrityCheckThread extends Thread {

    final DownloadLinksActivity owner;
    File file;
    private DownloadItem item;
    private boolean verifyOnly;
    private boolean hasRecoveryImg;

    public IntegrityCheckThread(DownloadLinksActivity owner, File file, DownloadItem item,
                                boolean verifyOnly) {
        this.owner = owner;
        this.file = file;
        this.item = item;
        this.verifyOnly = verifyOnly;
        if (!ActivityUtils.isActivityDead(owner)) {
            DownloadLinksActivity.dialog = new com.afollestad.materialdialogs.h(owner)
                    .b("Checking file integrity...")
                    .a(true, 0).c();
            System.out.println("Showing");
        }
        // Starts last, after every field is set, since run reads them.
        this.start();
    }

    final void onIntegrityChecked(boolean verified) {
        try {
            System.out.println("Dismissing");
            DownloadLinksActivity.dialog.dismiss();
            DownloadLinksActivity.dialog = null;
        } catch (Exception ex) {
        }
        // A valid file with a recovery.img inside lets the user choose between the image and the
        // zip.
        if (verified) {
            if (!this.hasRecoveryImg) {
                owner.returnResult(file);
            }else{
                new b_2(owner)
                        .b("Extract .img?")
                        .a("Extract the recovery.img file or use the zip?")
                        .b("Extract", new ExtractClickListener(this))
                        .a("Use zip", new UseZipClickListener(this))
                        .b();
            }
        } else {
            // In verify-only mode a failed check downloads the item again instead of showing a
            // warning.
            if (this.verifyOnly) {
                owner.startDownload(this.item);
            } else {
                Toast.makeText(owner, "File is corrupted. Please download again.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void run() {
        boolean verified = owner.verifyChecksum(file, item.getMd5sum());
        if (!verified) {
            // Deleted here on the worker thread, before the outcome is reported.
            file.delete();
        } else {
            if (Flasher.isPartitionAvailable("recovery")) {
                // Set before the post below, so onIntegrityChecked reads the final value.
                this.hasRecoveryImg = false;
                if ((owner.type.equals("philz") || owner.type.equals("twrp")) &&
                        this.file.getName().endsWith(".zip")) {
                    ZipFile zipFile = null;
                    try {
                        zipFile = new ZipFile(this.file);
                        ZipEntry entry = zipFile.getEntry("recovery.img");
                        if (entry != null) {
                            this.hasRecoveryImg = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            zipFile.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        // When the activity is dead, no outcome is posted and onIntegrityChecked never runs.
        if (!ActivityUtils.isActivityDead(owner)) {
            System.out.println("Calling handler");
            owner.handler.post(new HandlerPostRunnable(this, verified));
        } else {
            System.out.println("Not calling handler");
        }
    }
}
