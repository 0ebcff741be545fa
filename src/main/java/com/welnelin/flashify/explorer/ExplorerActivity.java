/*
 * Lets the user browse the file system and pick a file, optionally limited to names ending in the
 * XTRA_FILTER extra. navigateTo fills the shared currentDir and currentFiles fields, which
 * FileListAdapter reads directly, so each navigation must be followed by notifyDataSetChanged. The
 * last directory shown is saved in default preferences in onDestroy and restored in onCreate.
 */
package com.welnelin.flashify.explorer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welnelin.flashify.BaseActivity;
import com.welnelin.flashify.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class ExplorerActivity extends BaseActivity {

    File currentDir;

    static final File rootDir = new File("/");

    /**
     * Holds the sorted, filtered entries of currentDir; it is never null after navigateTo.
     */
    File[] currentFiles;

    /**
     * A null value means every file is shown.
     */
    String fileFilter;

    private void applyAdapter(ListAdapter adapter) {
        ListView lv = findViewById(android.R.id.list);
        lv.setAdapter(adapter);
    }

    final ListAdapter getListAdapter() {
        return ((ListView) findViewById(android.R.id.list)).getAdapter();
    }

    @SuppressLint("SdCardPath")
    void navigateTo(File dir) {
        if (dir != null) {
            currentDir = dir;
            currentFiles = currentDir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    // Directories always pass. A file passes when there is no filter or its name
                    // ends with it, e.g. with ".img", "boot.img" is kept and "boot.zip" is
                    // dropped.
                    return pathname.isDirectory() || (fileFilter != null && pathname.getName().endsWith(fileFilter)) || fileFilter == null;
                }
            });
            // listFiles returns null for unreadable paths or on I/O errors; an empty array keeps
            // the adapter's counts valid.
            if (currentFiles == null) {
                currentFiles = new File[0];
            }
            if (currentFiles.length > 1) {
                // Case-insensitive order, so "apps" sorts before "Boot.img".
                Arrays.sort(currentFiles, new Comparator() {

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareNames((File) o1, (File) o2);
                    }

                    public int compareNames(File f1, File f2) {
                        return f1.getName().compareToIgnoreCase(f2.getName());
                    }
                });
            }
            if (currentDir.getAbsolutePath() != null) {
                getSupportActionBar().setSubtitle(currentDir.getAbsolutePath());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back climbs one directory at a time and only leaves the activity once root is reached.
        if (!currentDir.equals(rootDir)) {
            navigateTo(currentDir.getAbsoluteFile().getParentFile());
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    @SuppressLint("SdCardPath")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileFilter = getIntent().getStringExtra("XTRA_FILTER");

        // The layout must exist before navigateTo sets the subtitle and before applyAdapter looks
        // up the list.
        setContentView(LayoutInflater.from(this).inflate(R.layout.activity_explorer, null, false));
        String lastFolder = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("last_folder", "/");
        File lastDir = new File(lastFolder);
        // Falls back to root when the saved path no longer exists or is not a directory.
        navigateTo(!lastDir.exists() || !lastDir.isDirectory() ? rootDir : lastDir);
        applyAdapter(new FileListAdapter(this, this));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // commit() writes synchronously so the next onCreate opens this folder.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putString("last_folder", currentDir.getAbsolutePath()).commit();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Up closes the picker without setting a result.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }

    }

}
