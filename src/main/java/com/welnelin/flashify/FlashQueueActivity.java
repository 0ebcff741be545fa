/*
 * Keeps an editable list of recovery commands (install, wipe, backup, restore) in the static queue
 * and mirrors it into the recovery script file. onCreate fills the queue by parsing that file.
 * After that, dialog choices, the list's drop and remove listeners, picker results and launch
 * extras all go through addItem or removeItem, which refresh the adapter and call saveQueue, so
 * the file is rewritten after each change. Install and restore entries count toward a daily limit,
 * which is checked before those flows start. The Finish menu moves wipe commands to the end, waits
 * for the last save to end, then builds a ShellCommand to reboot into recovery.
 */
package com.welnelin.flashify;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.b_2;
import com.afollestad.materialdialogs.g;
import com.afollestad.materialdialogs.h;
import com.afollestad.materialdialogs.i;
import com.welnelin.flashify.copy.CopyCallback;
import com.welnelin.flashify.copy.CopyUriTask;
import com.welnelin.flashify.copy.UpdateCommandsTask;
import com.welnelin.flashify.core.Analytics;
import com.welnelin.flashify.core.CommandLog;
import com.welnelin.flashify.core.DailyCounter;
import com.welnelin.flashify.core.ExternalStorage;
import com.welnelin.flashify.core.ShellCommand;
import com.welnelin.flashify.core.ShellFiles;
import com.welnelin.flashify.downloads.DownloadLinksActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FlashQueueActivity extends BaseActivity {

    /**
     * Path of the script that loadQueue reads and saveQueue rewrites. The same File object is also
     * the lock that orders queue snapshots and file writes.
     */
    public static final File recoveryScriptFile = new File("/cache/recovery/openrecoveryscript");
    /**
     * Indexed in parallel with backupLabels and backupSelected: when entry i is ticked,
     * backupCodes[i] is appended to the backup argument. The three arrays must therefore keep the
     * same length and order.
     */
    final static String[] backupCodes = {"S", "D", "C", "R", "1", "2", "3", "B", "A", "E", "O", "M"};
    /**
     * Static, so it outlives any one activity instance; loadQueue replaces it with a fresh list on
     * each onCreate.
     */
    static LinkedList<QueueItem> queue;
    /**
     * The queue as the latest saveQueue call found it, copied on the main thread that edits the
     * queue; each write takes the newest copy.
     */
    private static List<QueueItem> savedQueue;
    static String[] backupLabels = new String[]{"System", "Data", "Cache", "Recovery",

            "Special partition 1", "Special partition 2", "Special partition 3",
            "Boot (kernel)", ".android secure", "sd-ext",
            "Backup compression", "Don't create MD5sums"};
    /**
     * Static, so ticks stay set between openings of the backup dialog while the process lives; the
     * dialog both shows and updates this array.
     */
    final static boolean[] backupSelected = new boolean[backupLabels.length];
    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // The item is read before removal, because afterwards index from holds another
                    // entry. Insertion uses the shortened list: with [A, B, C] and a drop from 0
                    // to 2, removal leaves [B, C] and insertion gives [B, C, A].
                    QueueItem item = (QueueItem) adapter.getItem(from);

                    queue.remove(from);
                    queue.add(to, item);

                    adapter.notifyDataSetChanged();
                    saveQueue();
                }
            };
    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // Removal goes through removeItem so the daily count, the script file and the
                    // empty state stay in step with the list.
                    removeItem(which);
                }
            };
    QueueAdapter adapter;
    Handler handler;
    private DragSortListView listView;
    /**
     * Row height in pixels that addItem multiplies by the number of rows to scroll. While it is 0,
     * each row scrolls only half the divider height.
     */
    public int maxItemHeight;

    void removeItem(final int ix) {
        // Read before the removal shifts indexes. Only install and restore entries add to
        // DailyCounter when queued, so only those give a count back.
        QueueItem item = (QueueItem) adapter.getItem(ix);
        if ("install".equals(item.command) || "restore".equals(item.command))
            DailyCounter.decrement();
        queue.remove(ix);
        adapter.notifyDataSetChanged();
        saveQueue();
        if (queue.size() == 0) {
            showEmptyState();
        }
    }

    /**
     * Offers six command kinds. The index passed to onClick is the position in categories, so the
     * switch cases must follow that array's order. Wipes are queued at once, while install, backup
     * and restore open further dialogs, and install and restore check the daily limit first.
     */
    private void showCommandMenu(final View view) {
        final String[] categories = new String[]{App.context.getString(R.string.install_zip),
                App.context.getString(R.string.wipe_cache), App.context.getString(R.string.wipe_dalvik),
                App.context.getString(R.string.wipe_data),
                App.context.getString(R.string.twrp_backup), App.context.getString(R.string.twrp_restore)};
        new b_2(this)
                .b(getString(R.string.choose_a_command))
                .a(categories, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        switch (item) {
                            case 0: // Install zip
                                installZip();
                                break;
                            case 1: // Cache
                                Analytics.sendEvent("Flash Queue", "Wipe Cache", null, null);
                                addWipeCommand("cache");
                                hideEmptyState();
                                break;
                            case 2: // Dalvik
                                Analytics.sendEvent("Flash Queue", "Wipe Dalvik", null, null);
                                addWipeCommand("dalvik");
                                hideEmptyState();
                                break;
                            case 3: // Data
                                Analytics.sendEvent("Flash Queue", "Wipe Data", null, null);
                                addWipeCommand("data");
                                hideEmptyState();
                                break;
                            case 4: // TWRP backup
                                showBackupDialog();
                                break;
                            case 5: // TWRP restore
                                showRestoreDialog();
                                break;
                        }
                    }
                })
                .b();
    }

    /**
     * Appends to the end, refreshes the list, scrolls toward the new row and starts a rewrite of
     * the script. Callers decide whether to hide the empty state.
     */
    private void addItem(QueueItem item) {
        queue.add(item);
        adapter.notifyDataSetChanged();
        // Number of rows past the last visible position, each scrolled by its height plus half a
        // divider. With maxItemHeight 100, divider 4, count 10 and last visible 7, that is 3 × 102 =
        // 306 px over 1000 ms.
        int cnt = adapter.getCount() - listView.getLastVisiblePosition();
        // When the new row is already visible, the last visible position is count minus 1, so cnt
        // is 1 and the list still scrolls by one row.
        listView.smoothScrollBy((int) ((maxItemHeight + (listView.getDividerHeight() * 0.5f)) * cnt), 1000);
        saveQueue();
    }

    private void addWipeCommand(final String target) {
        addItem(new QueueItem("wipe", target));
    }

    /**
     * copy selects whether the picked URI is copied first or used as given. The callback gets null
     * on failure, and rootAvailable picks the message.
     */
    final void queueFile(boolean copy, Intent data) {
        // The task receives the picked URI. Its callback either queues an install of the returned
        // file or shows a toast, and the queue is left as it was on failure.
        new CopyUriTask(copy, this, new CopyCallback() {
            @Override
            public void onCopied(File src, boolean rootAvailable) {
                if (src != null) {
                    hideEmptyState();
                    String file = src.getAbsolutePath();
                    addItem(new QueueItem("install", file));
                    // The counter and the usage totals are written off the main thread. commit
                    // blocks until the preferences are stored, so notifyBackupChanged runs after
                    // the new values exist.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            DailyCounter.increment();

                            SharedPreferences prefs = App.context.getSharedPreferences("prefs-usage", Context.MODE_PRIVATE);
                            // Both totals start at 0 when absent, so the first install stores 1 in
                            // each key.
                            int totalInstalls = prefs.getInt("flash-total", 0) + 1;
                            int flashedZips = prefs.getInt("flash-zip", 0) + 1;
                            prefs.edit().putInt("flash-zip", flashedZips).putInt("flash-total", totalInstalls).commit();
                            FlashifyBackupAgent.notifyBackupChanged();
                        }
                    }).start();
                } else {
                    String msg;
                    if (rootAvailable) {
                        msg = "Something went wrong copying the file.";
                    } else {
                        msg = "It Looks like you don't have Superuser permissions.";
                    }
                    // rootAvailable only picks the wording; in both cases nothing is queued and
                    // DailyCounter is not touched.
                    Toast.makeText(FlashQueueActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }).execute(data.getData());
    }

    final void openDownloadLinks(String type) {
        Intent intent = new Intent(this, DownloadLinksActivity.class);
        intent.putExtra("type", type);
        // Uses request code 12, the same as the file picker, so onActivityResult handles both
        // results in one branch.
        startActivityForResult(intent, 12);
    }

    final void showEmptyState() {
        // The empty view and the label change together; hideEmptyState undoes both.
        findViewById(R.id.empty).setVisibility(View.VISIBLE);
        TextView txt = findViewById(R.id.add_extension_label);
        txt.setText("Add a command");
    }

    final void hideEmptyState() {
        findViewById(R.id.empty).setVisibility(View.GONE);
        TextView txt = findViewById(R.id.add_extension_label);
        txt.setText("Add another command");
    }

    private void loadQueue() {
        // Parses each non-empty line at its first space into command and argument. For example,
        // "install /sdcard/a.zip" gives command install and argument /sdcard/a.zip, and "backup SD
        // name" keeps "SD name" as the argument. Lines with no space are dropped, and a missing
        // file leaves the queue empty.
        queue = new LinkedList<>();
        if (ShellFiles.fileExists(recoveryScriptFile)) {
            List<String> lines = ShellFiles.readFile(recoveryScriptFile);
            for (final String line : lines) {
                if (!TextUtils.isEmpty(line)) {
                    int space = line.indexOf(' ');
                    if (space != -1) {
                        String cmd = line.substring(0, space);
                        String arg = line.substring(space + 1);
                        queue.add(new QueueItem(cmd, arg));
                    }
                }
            }
        }
    }

    /**
     * Rewrites the whole script from the current queue on every change. Returns the writing thread.
     */
    final Thread saveQueue() {
        // Holding the lock here keeps the snapshot from being replaced while a writer thread is
        // still writing the previous one. The main thread waits for any such write to end.
        synchronized (recoveryScriptFile) {
            // Copy taken on the calling thread, so later edits to queue do not change what the
            // writer sees.
            savedQueue = new LinkedList<>(queue);
            Thread saver = new Thread(new Runnable() {
                @Override
                public void run() {

                    // The result decides between writing the file and clearing the queue with a
                    // toast. It is evaluated on the writer thread, before the lock is taken.
                    final boolean root = b.a.a.i.a();

                    // One write at a time, each of the newest copy, so the last holds the latest
                    // queue.
                    if (root) synchronized (recoveryScriptFile) {
                        if (!ShellFiles.fileExists(recoveryScriptFile)) {
                            // Creates the script through UpdateCommandsTask when the file is
                            // missing, before the write.
                            new UpdateCommandsTask(null, null, false).ensureScriptFile();
                        }
                        // Writes savedQueue as it is now, not this call's own copy. If a newer
                        // save has replaced it meanwhile, this thread writes the newer list, which
                        // is still the right content for the final file.
                        ShellFiles.writeFile(recoveryScriptFile, savedQueue);
                    } else {
                        // The clearing runs on the main thread through handler, which onCreate
                        // created there. The whole in-memory queue is dropped, not only the entry
                        // just added.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                CommandLog.log("No ROOT. Command will not be added to Flash Queue.");
                                Toast.makeText(FlashQueueActivity.this, R.string.root_not_available, Toast.LENGTH_LONG).show();
                                queue.clear();
                                adapter.notifyDataSetChanged();
                                showEmptyState();
                            }
                        });
                    }
                }
            });
            saver.start();
            // Returned so a caller can join it, as the Finish menu does before rebooting.
            return saver;
        }
    }

    final void openFilePicker() {
        // Asks any app that can return a zip. When none is installed, the toast is shown instead
        // of letting ActivityNotFoundException propagate.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        intent.putExtra("XTRA_FILTER", "zip");
        try {
            startActivityForResult(intent, 12);
        } catch (ActivityNotFoundException notfound) {
            Toast.makeText(this, R.string.you_need_to_install_a_file_explorer, Toast.LENGTH_LONG).show();
        }
    }

    final void installZip() {

        // Stops before any dialog when the limit is reached. checkDailyLimit has already shown its
        // own dialog, and the label is left in MainActivity.analyticsLabel.
        if (checkDailyLimit()) {
            MainActivity.analyticsLabel = "Limit FlashQueue Install";
            return;
        }

        new b_2(FlashQueueActivity.this)
                .b("Install zip")
                .a(new String[]{"Choose a file", "Download Gapps"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        // Both choices end in onActivityResult with request code 12.
                        switch (item) {
                            case 0:
                                Analytics.sendEvent("Flash Queue", "Install zip", null, null);
                                openFilePicker();
                                break;
                            case 1:
                                Analytics.sendEvent("Flash Queue", "Install GAPPS", null, null);
                                openDownloadLinks("gapps");
                                break;
                        }
                    }
                })
                .a("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .b();
    }

    protected void showBackupDialog() {
        // Works in two steps. The multi-choice list updates backupSelected directly, then Next
        // opens a name prompt whose Done callback builds and queues the backup entry. Backups skip
        // checkDailyLimit and leave DailyCounter unchanged.
        new b_2(FlashQueueActivity.this)
                .b("What to backup")
                .a(backupLabels, backupSelected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        backupSelected[which] = isChecked;
                    }
                })
                .b("Next", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (dialogInterface != null) {
                            dialogInterface.dismiss();
                        }

                        LayoutInflater inflater = LayoutInflater.from(FlashQueueActivity.this);
                        View content = inflater.inflate(R.layout.custom_edit_text, null, false);
                        final EditText edit_text = content.findViewById(android.R.id.edit);

                        new h(FlashQueueActivity.this)
                                .a(content, true)
                                .a("Backup name")
                                .c("Done")
                                .e("Cancel")
                                .b(true)
                                .a(new i() {
                                    @Override
                                    public void b(g dialog) {
                                        // Codes are appended in array order, not click order:
                                        // ticking Boot and then System gives "SB". A non-empty
                                        // name follows after one space, so with the name nightly
                                        // the argument is "SB nightly". With nothing ticked and no
                                        // name, the argument is empty.
                                        String options = "";
                                        for (int i = 0; i < backupSelected.length; i++) {
                                            if (backupSelected[i]) {
                                                options += backupCodes[i];
                                            }
                                        }

                                        String name = edit_text.getText().toString();
                                        if (!TextUtils.isEmpty(name)) {
                                            options += " " + name;
                                        }
                                        QueueItem item = new QueueItem("backup", options);
                                        addItem(item);
                                        hideEmptyState();
                                        // Same pattern as installs: both totals default to 0 and
                                        // are raised together in one commit.
                                        SharedPreferences prefs = getSharedPreferences("prefs-usage", Context.MODE_PRIVATE);
                                        int totalBackups = prefs.getInt("backups-total", 0) + 1;
                                        int flashedBackups = prefs.getInt("backup-nandroid", 0) + 1;
                                        prefs.edit().putInt("backup-nandroid", flashedBackups).putInt("backups-total", totalBackups).commit();
                                        FlashifyBackupAgent.notifyBackupChanged();

                                        Analytics.sendEvent("Flash Queue", "Nandroid backup", null, null);
                                    }
                                })
                                .b()
                                .show();
                    }
                })
                .a("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .b();
    }

    protected boolean checkDailyLimit() {
        // Returns true when the limit blocks the action, after showing the limit dialog, and
        // callers must return at once. Premium users skip the check unless App.enforceLimit is
        // set. With numusages 3, a free user at a count of 3 is blocked, while at a count of 2 the
        // action goes on.
        if ((!MainActivity.premium || App.enforceLimit) && DailyCounter.getCount() >= getResources().getInteger(R.integer.numusages)) {
            // Limit hit
            new b_2(FlashQueueActivity.this)
                    .b(getString(R.string.limit_reached))
                    .a(getString(R.string.this_app_has_a_daily_limit_of_3_flashes_you_can_unlock_the_limit_with_an_in_app_payment))
                    .b(getString(R.string.unlock), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // Unlock closes this activity.
                            finish();
                        }
                    })
                    .a(getString(R.string.nope), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    })
                    .b();
            return true;
        }
        return false;
    }

    protected void showRestoreDialog() {
        if (checkDailyLimit()) {
            MainActivity.analyticsLabel = "Limit TWRP restore";
            return;
        }

        // Names are shown in the same order as list, so the clicked index maps back to the
        // folder's full path. An empty list gives a dialog with no choices.
        final List<File> list = ExternalStorage.getBackupFolders();
        String[] items = new String[list.size()];
        int i = 0;
        for (File f : list) {
            items[i] = f.getName();
            i++;
        }

        new b_2(FlashQueueActivity.this)
                .b("Choose a backup")
                .a(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        String file = list.get(item).getAbsolutePath();
                        addItem(new QueueItem("restore", file));
                        hideEmptyState();

                        // A restore counts as one use as soon as it is queued. Picker installs, by
                        // contrast, count only once the copy task returns a file.
                        DailyCounter.increment();

                        SharedPreferences prefs = getSharedPreferences("prefs-usage", Context.MODE_PRIVATE);
                        int totalRestores = prefs.getInt("restore-total", 0) + 1;
                        int flashedRestores = prefs.getInt("restore-nandroid", 0) + 1;
                        prefs.edit().putInt("restore-nandroid", flashedRestores).putInt("restore-total", totalRestores).commit();
                        FlashifyBackupAgent.notifyBackupChanged();

                        Analytics.sendEvent("Flash Queue", "Nandroid restore", null, null);
                    }
                })
                .c("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .b();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 12: {
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        if ("file".equals(data.getData().getScheme()) || (data.getData().getPath() != null
                                && new File(data.getData().getPath()).exists())) {
                            new b_2(FlashQueueActivity.this)
                                    .b("File path")
                                    .a("Use provided file path or first copy the file to a safe location?\n" +
                                            "Sometimes the provided sdcard path can't be found in recovery.")
                                    .b("Use provided", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            queueFile(false, data);
                                        }
                                    })
                                    .a("Copy first", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            queueFile(true, data);
                                        }
                                    })
                                    .b();
                        } else {
                            queueFile(true, data);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_configure_extensions);

        // handler is created here on the main thread so saveQueue can post UI work to it.
        // loadQueue runs before the adapter and list are set up, so the list opens with the
        // script's entries.
        handler = new Handler();
        loadQueue();
        adapter = new QueueAdapter(this);
        listView = findViewById(android.R.id.list);
        listView.setDropListener(dropListener);
        listView.setRemoveListener(removeListener);
        listView.setAdapter(adapter);

        findViewById(R.id.add_command).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showCommandMenu(view);
            }
        });

        getSupportActionBar().setSubtitle("Command queue");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Launched with a file path, and not recreated as on rotation: wipes are queued first, then
        // the install. Each addItem saves the script again.
        if (savedInstanceState == null && getIntent().getStringExtra("EXTRA_FILE_PATH") != null) {
            if (getIntent().getBooleanExtra("EXTRA_WIPE_DATA", false))
                addItem(new QueueItem("wipe", "data"));
            if (getIntent().getBooleanExtra("EXTRA_WIPE_CACHE", false))
                addItem(new QueueItem("wipe", "cache"));
            if (getIntent().getBooleanExtra("EXTRA_WIPE_DALVIK", false))
                addItem(new QueueItem("wipe", "dalvik"));
            String file = getIntent().getStringExtra("EXTRA_FILE_PATH");
            addItem(new QueueItem("install", file));
            // Only the install counts toward the daily limit; the wipes added above do not.
            DailyCounter.increment();
        }

        // When the queue is empty, the empty view keeps whatever visibility the layout gives it.
        if (queue.size() > 0) {
            hideEmptyState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Added without an id, so onOptionsItemSelected matches it by its title.
        MenuItem item = menu.add(R.string.finish);
        item.setIcon(R.drawable.ic_ac_navigation_accept);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home only closes the activity; each earlier edit has already started its own save.
            finish();
        } else if (getString(R.string.finish).equals(item.getTitle())) {
            new b_2(FlashQueueActivity.this)
                    .b(getString(R.string.finish))
                    .a(getString(R.string.to_execute_these_commands_you_need_to_reboot_into_recovery_))
                    .b("Reboot recovery", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            // Sort commands
                            QueueItem temp = new QueueItem("wipe", "cache");
                            // Each kind of wipe present is collapsed to one entry and moved to the
                            // end, in the order cache, dalvik, data; matching goes through
                            // QueueItem.equals. With [wipe data, install a.zip, wipe cache, wipe
                            // cache], the result is [install a.zip, wipe cache, wipe data].
                            if (queue.contains(temp)) {
                                while (queue.contains(temp)) {
                                    queue.remove(temp);
                                }
                                queue.add(temp);
                            }
                            temp = new QueueItem("wipe", "dalvik");
                            if (queue.contains(temp)) {
                                while (queue.contains(temp)) {
                                    queue.remove(temp);
                                }
                                queue.add(temp);
                            }
                            temp = new QueueItem("wipe", "data");
                            if (queue.contains(temp)) {
                                while (queue.contains(temp)) {
                                    queue.remove(temp);
                                }
                                queue.add(temp);
                            }
                            // The reboot command is issued once the reordered queue is saved.
                            final Thread save = saveQueue();
                            // The join happens on App.executor, not the main thread, because it
                            // blocks until the write ends. The reboot is then started back on the
                            // main thread. An interrupt skips the wait and goes straight on to the
                            // reboot.
                            App.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        save.join();
                                    } catch (InterruptedException ignored) {
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Built with a progress message and the
                                            // reboot_recovery string; the object is not kept.
                                            new ShellCommand(FlashQueueActivity.this,
                                                    getString(R.string.rebooting_into_recovery_),
                                                    null, getString(R.string.reboot_recovery));
                                        }
                                    });
                                }
                            });
                        }
                    })
                    .a(getString(R.string.later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    })
                    .b();

        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so the tracker covers the span while this screen is
        // started.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
