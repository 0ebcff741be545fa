/*
 * Supplies the explorer list rows straight from ExplorerActivity's currentDir and currentFiles.
 * Below root, position 0 is a ".." row for the parent, and files shift down by one. Tapping a
 * directory navigates and refreshes; tapping a file returns its URI as the activity result and
 * finishes. Icons come from the extension: .zip and .img files get the launcher icon, other files
 * get the icon of an app that can view them, and directories get an archive icon.
 */
package com.welnelin.flashify.explorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.flashify.R;
import com.welnelin.flashify.core.AppUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

class FileListAdapter extends BaseAdapter {

    final ExplorerActivity activity;

    public FileListAdapter(ExplorerActivity explorerActivity, Context applicationContext) {
        activity = explorerActivity;
    }

    @Override
    public int getCount() {
        // Below root there is one extra row for "..", e.g. 3 files give 4 rows.
        return activity.currentDir.equals(ExplorerActivity.rootDir) ? activity.currentFiles.length : activity.currentFiles.length + 1;
    }

    @Override
    public Object getItem(int position) {
        // Below root, position 0 is the parent and position 2 maps to currentFiles[1].
        return activity.currentDir.equals(ExplorerActivity.rootDir)
                ? activity.currentFiles[position]
                : position == 0
                ? activity.currentDir.getAbsoluteFile().getParentFile()
                : activity.currentFiles[position - 1];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Inflates a row only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.file_explorer_item, viewGroup, false);
        }
        final File item = (File) getItem(position);
        ImageView icon = convertView.findViewById(R.id.imageViewIcon);

        TextView title = convertView.findViewById(R.id.textViewTitle);
        TextView subtitle = convertView.findViewById(R.id.textViewSummary);

        if (item != null && item.isFile()) {
            if (item.getName().endsWith(".zip") || item.getName().endsWith(".img")) {
                icon.setImageResource(R.drawable.ic_launcher);
            } else {
                PackageManager pm = activity.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_VIEW);


                // The MIME type is picked from the extension so the query finds apps able to open
                // this kind of file.
                if(item.getName().endsWith(".mp3") || item.getName().endsWith(".wav")) {
                    intent.setDataAndType(Uri.fromFile(item), "audio/*");
                } else if (item.getName().endsWith(".png") || item.getName().endsWith(".jpg")) {
                    intent.setDataAndType(Uri.fromFile(item), "image/*");

                } else if (item.getName().endsWith(".apk")) {
                    intent.setDataAndType(Uri.fromFile(item), "application/vnd.android.package-archive");
                } else if (item.getName().endsWith(".pdf")) {
                    intent.setDataAndType(Uri.fromFile(item), "application/pdf");
                } else {
                    intent.setDataAndType(Uri.fromFile(item), "file/*");
                }

                // MATCH_DEFAULT_ONLY limits results to activities that accept the default
                // category.
                List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                boolean activity_found = list.size() > 0;

                if (activity_found) {
                    // Picks the candidate with the highest preferredOrder. Because the comparison
                    // is strict, the first one wins on ties.
                    int highestPrio = -1;
                    ResolveInfo appToLaunch = null;
                    for (ResolveInfo resolveInfo : list) {
                        if (resolveInfo.preferredOrder > highestPrio) {
                            highestPrio = resolveInfo.preferredOrder;
                            appToLaunch = resolveInfo;
                        }
                        System.out.println("Prio: " + resolveInfo.preferredOrder);
                    }
					icon.setImageDrawable(appToLaunch.loadIcon(pm));
                } else {
                    icon.setImageResource(R.drawable.unknown);
                }
            }
        } else if (item != null) {
            // we are dealing with a directory here.
            icon.setImageResource(R.drawable.ic_menu_archive);
        }

        // The parent row shows ".." instead of the parent's real name.
        if (position == 0 && !activity.currentDir.equals(ExplorerActivity.rootDir)) {
            title.setText("..");
            subtitle.setText("");
        } else {
            title.setText(item.getName());
            // Files get their formatted size followed by a comma before the modified time;
            // directories show only the time.
            String text = item.isDirectory() ? "" : AppUtils.formatSize(FileUtils.sizeOf(item)) + ", ";
            subtitle.setText(text + "Last modified " + AppUtils.getTimeAgo(item.lastModified()));
        }


        // Set again on every bind because rows are recycled, so the listener must capture this
        // position's item.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (item.isDirectory()) {
                    activity.navigateTo(item);
                    ((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
                } else {
                    // The chosen file's URI is the only data passed back to the caller.
                    Intent i = new Intent();
                    i.setData(Uri.fromFile(item));
                    activity.setResult(Activity.RESULT_OK, i);
                    activity.finish();
                }
            }
        });
        return convertView;

    }
}
