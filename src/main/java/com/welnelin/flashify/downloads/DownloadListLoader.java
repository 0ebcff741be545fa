/*
 * Loads the download list for one source type off the main thread and caches it across restarts.
 * loadResult picks a downloader by the type string, passing whether a recovery partition was
 * found. It stores either the items or the thrown exception in one result. Every delivery goes
 * through storeResult, which keeps the result, so onStartLoading can hand it back at once unless
 * content has changed.
 */
package com.welnelin.flashify.downloads;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.welnelin.flashify.core.Flasher;

public class DownloadListLoader extends AsyncTaskLoader {

    private DownloadListResult result;
    private final String type;
    private final String device;

    public DownloadListLoader(Context context, String type, String device) {
        super(context);
        this.type = type;
        this.device = device;
    }

    public DownloadListResult loadResult() {
        DownloadListResult result = new DownloadListResult();
        result.device = this.device;
        try {
            // An unknown type leaves both items and error null.
            switch (this.type) {
                case "twrp":
                    result.items = TwrpDownloader.listDownloads(
                            Flasher.findRecoveryPartition() != null,
                            true,
                            device);
                    break;
                case "cwm":
                    result.items = ClockworkModDownloads.fetchDownloads(
                            Flasher.findRecoveryPartition() != null,
                            true);
                    break;
                case "fk":
                    result.items = FrancoKernelDownloader.getDownloads();
                    break;
                case "philz":
                    result.items = PhilzTouchDownloader.getDownloads(
                            Flasher.findRecoveryPartition() != null,
                            true,
                            device);
                    break;
                case "stock_boot":
                    result.items = StockImageDownloader.getStockImages("boot");
                    break;
                case "stock_recovery":
                    result.items = StockImageDownloader.getStockImages("recovery");
                    break;
                case "gapps":
                    result.items = GappsDownloader.getGapps();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result.error = ex;
        }
        return result;
    }

    public void storeResult(DownloadListResult result) {
        this.result = result;
        // Calls super directly, because calling this.deliverResult would loop back here.
        super.deliverResult(result);
    }

    @Override
    public void deliverResult(Object data) {
        storeResult((DownloadListResult) data);
    }

    @Override
    public Object loadInBackground() {
        return loadResult();
    }

    @Override
    protected void onStartLoading() {
        // A cached result is reused only when no content change is pending; otherwise a fresh load
        // runs.
        if (this.result != null && !this.takeContentChanged()) {
            storeResult(this.result);
        } else {
            forceLoad();
        }
    }
}
