/*
 * Loads the device list for a recovery type off the main thread, choosing the source by the type
 * string. It keeps the last result so that a restart can deliver it without loading again.
 */
package com.welnelin.flashify.downloads;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.IOException;

public class RecoveryListLoader extends AsyncTaskLoader {

    private RecoveryListResult result;
    private final String recoveryType;

    public RecoveryListLoader(Context ctx, String type) {
        super(ctx);
        this.recoveryType = type;
    }

    public RecoveryListResult loadRecoveries() {
        RecoveryListResult result = new RecoveryListResult();
        try {
            // An unknown type leaves both downloads and error null.
            if (this.recoveryType.equals("twrp")) {
                result.downloads = TwrpDownloader.listDevices();
            } else if (this.recoveryType.equals("philz")) {
                result.downloads = PhilzTouchDownloader.listDevices();
            } else if (this.recoveryType.equals("cwm")) {
                result.downloads = ClockworkModDownloads.fetchList();
            }
        } catch (IOException ex) {
            result.error = ex;
        }
        return result;
    }

    public void deliverLoaded(RecoveryListResult res) {
        this.result = res;
        // Calls super directly, since this.deliverResult routes back here.
        super.deliverResult(res);
    }

    @Override
    public void deliverResult(Object data) {
        this.deliverLoaded((RecoveryListResult) data);
    }

    @Override
    public Object loadInBackground() {
        return this.loadRecoveries();
    }

    @Override
    protected void onStartLoading() {
        // The cached result is reused unless a content change is pending; otherwise a fresh load
        // runs.
        if (this.result != null && !this.takeContentChanged()) {
            this.deliverLoaded(this.result);
        } else {
            this.forceLoad();
        }
    }
}
