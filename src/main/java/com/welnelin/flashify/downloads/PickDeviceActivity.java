/*
 * Shows a searchable list of devices for one recovery type and returns the chosen device's link to
 * the caller. onCreate starts a RecoveryListLoader whose type comes from the extra_type intent
 * extra. When the load finishes, the list fills, the loading view hides, and the full list is kept
 * for searching. Search text filters that list by version, and tapping a row sets RESULT_OK with
 * the link in extra_result_link and closes. The result starts as RESULT_CANCELED, so leaving any
 * other way reports a cancel.
 */
package com.welnelin.flashify.downloads;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welnelin.flashify.BaseActivity;
import com.welnelin.flashify.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class PickDeviceActivity extends BaseActivity implements LoaderManager.LoaderCallbacks,
        SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {


    private DeviceListAdapter listAdapter;
    private View loadingView;
    /**
     * The unfiltered list from the last load; it stays null until the loader finishes, and
     * filtering is skipped until then.
     */
    private List<DownloadItem> allItems;

    private ListView getListView() {
        return this.findViewById(android.R.id.list);
    }

    private void setListAdapter(DeviceListAdapter adapter) {
        this.getListView().setAdapter(adapter);
    }

    public void onDownloadsLoaded(Loader<RecoveryListResult> ldr, RecoveryListResult result) {
        this.listAdapter.setItems(result.downloads);
        this.listAdapter.notifyDataSetChanged();
        this.loadingView.setVisibility(View.GONE);
        this.allItems = result.downloads;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after finish to drop the closing animation.
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_links);
        this.loadingView = findViewById(R.id.loadingContent);
        this.listAdapter = new DeviceListAdapter(this);
        this.setListAdapter(listAdapter);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getLoaderManager().initLoader(0, null, this);
        // Preset so that going back or up without a choice returns a cancel.
        this.setResult(RESULT_CANCELED);
        this.getListView().setOnItemClickListener(this);
    }

    @Override
    public Loader<RecoveryListResult> onCreateLoader(int id, Bundle args) {
        return new RecoveryListLoader(this, this.getIntent().getStringExtra(
                "extra_type"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchView searchView = new SearchView(this.getSupportActionBar().getThemedContext());
        searchView.setQueryHint("Search device...");
        searchView.setOnQueryTextListener(this);
        MenuItem item = menu.add("Search");
        item.setIcon(R.drawable.abc_ic_search_api_mtrl_alpha);
        item.setActionView(searchView);
        // The search view collapses into its menu item when not in use.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position is looked up in the adapter, which holds the filtered items while a search
        // is active.
        DownloadItem item = (DownloadItem) listAdapter.getItem(position);
        Intent result = new Intent();
        result.putExtra("extra_result_link", item.getLink());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onLoadFinished(Loader ldr, Object result) {
        onDownloadsLoaded(ldr, (RecoveryListResult) result);

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Matching is a case-insensitive substring test on each item's version, using Locale.US
        // for both sides.
        if (this.allItems != null && !TextUtils.isEmpty(s)) {
            List<DownloadItem> filtered = new LinkedList<DownloadItem>();
            for (DownloadItem item : this.allItems) {
                if (item.getVersion().toLowerCase(Locale.US)
                        .contains(s.toLowerCase(Locale.US))) {
                    filtered.add(item);
                }
            }
            this.listAdapter.setFilter(s);
            this.listAdapter.setItems(filtered);
            this.listAdapter.notifyDataSetChanged();
            return true;
        }
        // An empty query restores the full list and clears the highlight; a non-empty query typed
        // before loading finishes changes nothing and returns false.
        if (TextUtils.isEmpty(s)) {
            this.listAdapter.setItems(this.allItems);
            this.listAdapter.setFilter(s);
            this.listAdapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }
}
