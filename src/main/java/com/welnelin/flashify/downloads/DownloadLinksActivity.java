/*
 * Lists the files of one download type for this device, downloads a chosen file to external
 * storage behind a progress dialog, and returns the checked file to the caller. Loader 1 fetches
 * the list; if none is found for a custom recovery, a device picker opens and its link reloads the
 * list. Tapping an item calls startDownload, which either reuses a file already on disk or starts
 * an HTTP request whose handler later leads to finishDownload or onDownloadFailed. The dialog,
 * HTTP client, response handler and cancel flag are static, so a running download outlives
 * activity recreation. Each path that ends a download clears the dialog and the handler.
 */
package com.welnelin.flashify.downloads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.g;
import com.welnelin.flashify.BaseActivity;
import com.welnelin.flashify.R;
import com.welnelin.flashify.core.Analytics;
import com.welnelin.flashify.core.CommandLog;
import com.welnelin.flashify.core.NetworkUtils;
import com.welnelin.flashify.dialogs.DownloadProgressDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

public class DownloadLinksActivity extends BaseActivity
		implements DialogInterface.OnClickListener,
		LoaderManager.LoaderCallbacks, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

	/**
	 * Static so that a recreated activity can still tell whether a download dialog is open;
	 * onSaveInstanceState saves that as "isDownloading".
	 */
	static DownloadProgressDialog downloadDialog;
    static g dialog;

    private ProgressBar loadingBar;
    private DownloadListAdapter adapter;
    private ListView listView;
    private TextView emptyView;

	/**
	 * Download type from the "type" intent extra. It picks the storage folder and the Referer
	 * rule, and decides whether the device picker and search are offered.
	 */
	String type;
	Handler handler;

    private List<DownloadItem> items;

    @SuppressLint("SdCardPath")
    void startDownload(DownloadItem item) {
        // Reset first, so a cancel from an earlier download does not silence this one's callbacks.
        cancelled = false;

        // The activity is passed as the cancel listener, so the dialog's Cancel button lands in
        // onClick below.
        downloadDialog = new DownloadProgressDialog(DownloadLinksActivity.this, DownloadLinksActivity.this, null);
        downloadDialog.setTitle("Downloading...");
        downloadDialog.show();

        if (httpClient == null) {
            httpClient = new AsyncHttpClient();
        }

        File targetDir = null;
        // Roots are tried in order, and the loop stops at the first one whose target folder exists
        // after mkdirs. If none does, targetDir is left at the /mnt/sdcard candidate and the
        // download still goes ahead there.
        for(File externalDir : new File[] {
                Environment.getExternalStorageDirectory(),
                new File("/sdcard"),
                new File("/data/media/0"),
                new File("/sdcard/0"),
                new File("/mnt/sdcard"),
        }) {

            // Any type without its own branch, including "cwm", falls through to the cwm folder.
            if (type.equals("fk")) {
                targetDir = new File(externalDir, "flashify/kernels/fk");
            } else if(type.equals("stock_boot")) {
                targetDir = new File(externalDir, "flashify/kernels/stock");
            } else if(type.equals("stock_recovery")) {
                targetDir = new File(externalDir, "flashify/recoveries/stock");
            } else if(type.equals("gapps")) {
                targetDir = new File(externalDir, "flashify/gapps");
            } else if(type.equals("twrp")) {
                targetDir = new File(externalDir, "flashify/recoveries/twrp");
            } else if(type.equals("philz")) {
                downloadDialog.setTitle("Preparing download...");
                targetDir = new File(externalDir, "flashify/recoveries/philz");
            } else {
                targetDir = new File(externalDir, "flashify/recoveries/cwm");
            }

            targetDir.mkdirs();

            boolean targetDirExists = targetDir.exists();
            CommandLog.log("ExternalDir: " + externalDir.getAbsolutePath() + ", exists: " + externalDir.exists());
            CommandLog.log("Download target is : " + targetDir.getAbsolutePath() + ", exists: " + targetDir.exists());

            if(targetDirExists) break;
        }

        // The file name is the last path segment of the link, so a link ending in "/recovery.img"
        // is saved as recovery.img in the chosen folder.
        File targetFile = new File(targetDir, new File(item.getLink()).getName());
        // A file already on disk skips the network and goes straight to the integrity check, with
        // skipDownload set.
        if(targetFile.exists()) {
            finishDownload(targetFile, item, true);
        } else {
            // Created only when the static field is empty; every path that ends a download sets it
            // back to null.
            if (responseHandler == null)
                responseHandler = new DownloadResponseHandler(this, targetFile, item, targetDir);

            // The shared client keeps its headers between requests, so Referer is removed again
            // for every type except twrp.
            if ("twrp".equals(type)) {
                httpClient.addHeader("Referer", item.getLink());
            } else {
                httpClient.removeHeader("Referer");
            }
            httpClient.get(this, NetworkUtils.resolveUrl(item.getLink()), responseHandler);
        }
    }

    private void showAdapter(DownloadListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /**
     * The dismiss is wrapped because downloadDialog may already be null or its window gone. Static
     * state is cleared before the check starts, and a cancelled download gets no check.
     */
    void finishDownload(final File file, final DownloadItem item, boolean skipDownload) {
        try {
            downloadDialog.dismiss();
        } catch (Exception e) {
        }
        responseHandler = null;
        downloadDialog = null;

        if(!cancelled)
            new IntegrityCheckThread(DownloadLinksActivity.this, file, item, skipDownload);
    }

    private static boolean cancelled;

    /**
     * With a device link, restartLoader replaces loader 1 so the new arguments take effect.
     * Without one, initLoader reuses any existing loader and its result.
     */
    private void loadLinks(String deviceLink) {
        Bundle loaderBundle = new Bundle();
        loaderBundle.putString("type", type);
        loaderBundle.putString("deviceLink", deviceLink);

        if(deviceLink != null) {
            this.getSupportLoaderManager().restartLoader(1, loaderBundle, this);
        } else {
            this.getSupportLoaderManager().initLoader(1, loaderBundle, this);
        }
    }

    /**
     * A null result means the load failed. An empty list for twrp, philz or cwm with no device
     * link yet opens the device picker under request code 28941. Any other empty list closes the
     * activity.
     */
    private void showLinks(String deviceLink, List<DownloadItem> result, Exception error) {
        this.items = result;
        loadingBar.setVisibility(View.GONE);
        if (result == null) {
            Toast.makeText(this, !NetworkUtils.isNetworkConnected() ? "No connection." : "Something went wrong. Try again later.", Toast.LENGTH_LONG).show();
        } else if(result.size() == 0) {
            Analytics.sendEvent("No Recovery Found", type, "Model:" + Build.MODEL + ",Device:" + Build.DEVICE, null);
            if (TextUtils.isEmpty(deviceLink) && ("twrp".equals(type) || "philz".equals(type) || "cwm".equals(type))) {
                loadingBar.setVisibility(View.VISIBLE);

                Intent intent = new Intent(this, PickDeviceActivity.class);
                intent.putExtra("extra_type", type);
                startActivityForResult(intent, 28941);
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(this, "No compatible recovery was found for your device.", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // Re-runs onPrepareOptionsMenu so the search item's visibility follows the new list.
            invalidateOptionsMenu();
            adapter.setItems(result);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * With no expected checksum there is nothing to compare, so the file is accepted. The MD5 is
     * hex-encoded in lowercase and compared case-sensitively, so the expected value must be
     * lowercase hex. A file that can't be opened or read gives false.
     */
    boolean verifyChecksum(File target, String md5sum) {
        if (md5sum == null)
            return true;
        else {
            InputStream is = null;
            String checksum = null;
            try {
                is = new FileInputStream(target);
                checksum = new String(Hex.encodeHex(DigestUtils.md5(is)));
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }

            // Runs on every path; closeQuietly also accepts the null left when opening failed.
            IOUtils.closeQuietly(is);

            if (checksum != null) {
                boolean result = checksum.equals(md5sum);

                System.out.println("Match: " + result + ", " + checksum);
                return result;
            } else {
                return false;
            }
        }
    }

	public void handleLoadResult(Loader<DownloadListResult> theLoader, DownloadListResult result) {
        showLinks(result.device, result.items, result.error);
    }

    /**
     * Hands the file back as a file URI with RESULT_OK to the activity that started this one, then
     * closes.
     */
    public void returnResult(File file) {
        final Intent intent = new Intent();
        intent.setData(Uri.fromFile(file));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Deletes the partial file and clears the dialog and handler. After a user cancel nothing is
     * shown; otherwise the toast reports a lost connection first, then a folder that neither
     * exists nor can be created, and else a generic error.
     */
    public void onDownloadFailed(Throwable error, File target, File targetDir) {
        try {
            target.delete();
        } catch (Exception e) {
        }

        try {
            downloadDialog.dismiss();
        } catch (Exception e) {
        }

        downloadDialog = null;
        responseHandler = null;

        if (!cancelled) {
            Toast.makeText(DownloadLinksActivity.this, !NetworkUtils.isNetworkConnected() ? "Internet connection lost." : !targetDir.exists() && !targetDir.mkdirs() ? "Unable to write on SDCARD. Reboot your device to fix it." : "Something went wrong downloading. Please try again in a few moments.", Toast.LENGTH_LONG).show();
        }
    }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
            // Result from the device picker: a chosen link reloads the list for that device, and
            // anything else closes the activity.
            case 28941:
                if(resultCode == Activity.RESULT_OK)
                    loadLinks(data.getStringExtra("extra_result_link"));
                else
                    finish();
                break;
        }
	}

	/**
	 * Cancel button of the download dialog. It aborts this activity's requests, deletes the
	 * partial target file and drops the handler. cancelled is set so a later finish or failure
	 * callback shows nothing and skips the check.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
        try {
		    downloadDialog.dismiss();
        } catch(Exception e) { }

        downloadDialog = null;
        httpClient.cancelRequests(this, true);
        responseHandler.targetFile.delete();
        responseHandler.targetFile = null;
        responseHandler.item = null;
        responseHandler = null;
        cancelled = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        handler = new Handler();

        type = getIntent().getStringExtra("type");
        if ( type == null ) {
            finish();
        }

		setContentView(R.layout.activity_recovery_links);

        listView = findViewById(android.R.id.list);
        emptyView = findViewById(R.id.empty);

        loadingBar = findViewById(R.id.loadingContent);
        loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

        adapter = new DownloadListAdapter(this);
        showAdapter(adapter);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// After recreation during a download, a new dialog is opened because the old one belonged
		// to the destroyed activity; the download itself goes on through the static client and
		// handler.
		if (savedInstanceState != null) {
			if(savedInstanceState.getBoolean("isDownloading")) {
                downloadDialog = new DownloadProgressDialog(DownloadLinksActivity.this, DownloadLinksActivity.this, null);
                downloadDialog.setTitle("Downloading...");
                downloadDialog.show();
            }
		}

		System.out.println("AsyncHandler null: " + (responseHandler == null));

        listView.setOnItemClickListener(DownloadLinksActivity.this);

        Bundle loaderBundle = new Bundle();
        loaderBundle.putString("type", type);

        // There is no device link at start; loadLinks supplies one later, after the picker
        // returns.
        this.getSupportLoaderManager().initLoader(1, loaderBundle, this);

	}

    @Override
	public Loader<DownloadListResult> onCreateLoader(int id, Bundle args) {
        // Both values come from the bundle given to initLoader or restartLoader; missing ones stay
        // null.
        String type = args != null ? args.getString("type", null) : null;
        String device = null;
        if(args != null)
            device = args.getString("deviceLink", null);

        return new DownloadListLoader(this, type, device);
    }

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
        SearchView mSearchView = new SearchView(getSupportActionBar().getThemedContext());
        mSearchView.setQueryHint("Search device...");
        mSearchView.setOnQueryTextListener(this);
		// This is the only menu item, index 0, which onPrepareOptionsMenu shows or hides.
		menu.add("Search")
				.setIcon(R.drawable.abc_ic_search_api_mtrl_alpha)
				.setActionView(mSearchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // The dialog was built with this activity's context, so it is closed here.
        // onSaveInstanceState has already run, so the isDownloading flag was saved before the
        // field is cleared.
        try {
		    downloadDialog.dismiss();
        } catch(Exception e) { }
        downloadDialog = null;
	}

    @Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        startDownload((DownloadItem) adapter.getItem(position));
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		handleLoadResult(loader, (DownloadListResult) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Search is offered only for cwm lists with more than two items.
        if(items != null && items.size() > 2 && type.equals("cwm")) {
            menu.getItem(0).setVisible(true);
        } else {
            menu.getItem(0).setVisible(false);
        }
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public boolean onQueryTextChange(String query) {
        // Matching is case-insensitive on the description, with Locale.US on both sides, and the
        // adapter also gets the query as its filter. Returning true marks the change as handled.
        if(items != null && !TextUtils.isEmpty(query)) {
            List<DownloadItem> result = new LinkedList<DownloadItem>();
            for(DownloadItem item : items) {
                if(item.getDescription().toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US)))
                    result.add(item);
            }
            adapter.setFilter(query);
            adapter.setItems(result);
            adapter.notifyDataSetChanged();
        } else {
            // An empty query restores the full list. A query typed before any list has loaded
            // changes nothing.
            if(TextUtils.isEmpty(query)) {
                adapter.setItems(items);
                adapter.setFilter(query);
                adapter.notifyDataSetChanged();
            }
            return false;
        }
		return true;
	}

    @Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onCreate reads this flag back to reopen the progress dialog after recreation.
		outState.putBoolean("isDownloading", downloadDialog != null);
        outState.putSerializable("items", (Serializable) items);

		super.onSaveInstanceState(outState);
	}

    @Override
    public void onStart() {
        super.onStart();
        // activityStart here is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Static so that the download in progress outlives a recreated activity; onClick,
     * finishDownload and onDownloadFailed set it back to null.
     */
    private static DownloadResponseHandler responseHandler;
    /**
     * Created once in startDownload and reused for later downloads, which is why startDownload
     * resets the Referer header on every request.
     */
    static AsyncHttpClient httpClient;
}
