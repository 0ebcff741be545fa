/*
 * Shows one step of the pre-download countdown in the dialog title, e.g. step 0 shows 13 and step
 * 12 shows 1. It does nothing if the handler now holds a different item.
 */
package com.welnelin.flashify.downloads;

class ProgressMessageRunnable implements Runnable {

    final DownloadResponseHandler owner;
    private int step;
    private DownloadItem item;

    public ProgressMessageRunnable(DownloadResponseHandler owner, int step, DownloadItem item) {
        this.owner = owner;
        this.step = step;
        this.item = item;
    }

    @Override
    public void run() {
        try {
            if (this.item == owner.item) {
                DownloadLinksActivity.downloadDialog.setTitle("Preparing Download... " + (13 - this.step));
            }
        } catch (Exception ex) {
        }
    }
}
