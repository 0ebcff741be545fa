/*
 * Receives a file download and routes its events to the activity: failures go to onDownloadFailed
 * and progress goes to the shared dialog. Success finishes the download, except that the first
 * success for the philz type starts a 13-second countdown and then a second request.
 */
package com.welnelin.flashify.downloads;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;

class DownloadResponseHandler extends FileAsyncHttpResponseHandler {

    final DownloadLinksActivity owner;
    DownloadItem item;
    File targetFile;
    private File targetDir;
    private boolean philzHandled;

    public DownloadResponseHandler(DownloadLinksActivity owner, File file, DownloadItem item
            , File targetDir) {
        super(file);
        this.owner = owner;
        this.item = item;
        this.targetFile = file;
        this.targetDir = targetDir;
    }

    @Override
    public void onFailure(Throwable error, File errorResponse) {
        System.out.println("OnFailure: " + error + ", response: " + errorResponse);
        owner.onDownloadFailed(error, errorResponse, this.targetDir);
    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {
        System.out.println("Got progress: " + bytesWritten + "/" + totalSize);
        long total = totalSize;
        // When the server gives no total, the item's known size is used, e.g. totalSize -1 with
        // size 5000000 gives 5000000.
        if (total < 1 && item != null && item.getSize() > 0) {
            total = item.getSize();
        }
        if (DownloadLinksActivity.downloadDialog != null && DownloadLinksActivity.downloadDialog.isShowing()) {
            DownloadLinksActivity.downloadDialog.updateProgress(bytesWritten, total);
        }
    }

    @Override
    public void onSuccess(File file) {
        // philzHandled makes the countdown run only once, so the second response reaches
        // finishDownload.
        if (this.owner.type.equals("philz") && !this.philzHandled) {
            this.philzHandled = true;
            for (int i = 0; i < 13; i++) {
                this.owner.handler.postDelayed(new ProgressMessageRunnable(this, i, item), i * 1000);
            }
            this.owner.handler.postDelayed(new DelayedDownloadRunnable(this), 13000);
        } else {
            owner.finishDownload(file, item, false);
        }

    }
}
