/*
 * Runs the delayed second request of a two-step download: while the handler still has an item, it
 * retitles the shared download dialog and fetches the item's resolved link through the shared HTTP
 * client. The response goes back into the same handler.
 */
package com.welnelin.flashify.downloads;

import com.welnelin.flashify.core.NetworkUtils;

class DelayedDownloadRunnable implements Runnable {

    final DownloadResponseHandler handler;

    DelayedDownloadRunnable(DownloadResponseHandler owner) {
        this.handler = owner;
    }

    @Override
    public void run() {
        try {
            if (this.handler.item != null) {
                DownloadLinksActivity.downloadDialog.setTitle("Downloading...");
                DownloadLinksActivity.httpClient.get(this.handler.owner,
                        NetworkUtils.resolveUrl(this.handler.item.getLink()),
                        this.handler);
            }
        } catch (Exception ex) {
        }
    }
}
