/*
 * Feeds a list of download items into a list view, one reusable row per item. Callers set the
 * items and an optional filter string, then notify the adapter. getView titles each row with the
 * description, highlighting the first case-insensitive match of the filter, and uses the summary
 * line for the size or the version. With no items set, the list shows nothing.
 */
package com.welnelin.flashify.downloads;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.flashify.R;
import com.welnelin.flashify.core.AppUtils;

import java.util.List;
import java.util.Locale;

class DownloadListAdapter extends BaseAdapter {
    private List<DownloadItem> items;
    private String filter;
    private Context context;

    public DownloadListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Finds the match without regard to case using Locale.US and styles it in place; e.g. text
     * "Nexus 5" with match "nex" styles characters 0 to 3.
     */
    private void highlightMatch(TextView textView, String text, String match) {
        textView.setText(text, TextView.BufferType.SPANNABLE);
        Spannable sBody = (Spannable) textView.getText();
        int start = text.toLowerCase(Locale.US).indexOf(match.toLowerCase(Locale.US));
        int end = start + match.length();
        sBody.setSpan(new TextAppearanceSpan(this.context, R.style.filter_text_style),
                start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void setItems(List<DownloadItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id does not follow its item across setItems calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is passed in.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(
                    R.layout.file_explorer_item, parent, false);
        }
        TextView nameView = convertView.findViewById(R.id.textViewTitle);
        TextView descriptionView = convertView.findViewById(R.id.textViewSummary);
        ImageView imageView = convertView.findViewById(R.id.imageViewIcon);

        DownloadItem download = (DownloadItem) this.getItem(position);
        if (!TextUtils.isEmpty(this.filter) && download.getDescription() != null) {
            this.highlightMatch(nameView, download.getDescription(), this.filter);
        } else {
            // Items without a description fall back to the version as the title.
            nameView.setText(download.getDescription() != null ? download.getDescription() : download.getVersion());
        }
        // Summary priority: a positive size first, then the version when the title shows the
        // description; otherwise the line is hidden.
        if (download.getSize() > 0) {
            descriptionView.setText(AppUtils.formatSize(download.getSize()));
            descriptionView.setVisibility(View.VISIBLE);
        } else if (download.getDescription() != null) {
            descriptionView.setText(download.getVersion());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setText("");
            descriptionView.setVisibility(View.GONE);
        }
        // Cleared every time, since a recycled row could still hold an earlier image.
        imageView.setImageBitmap(null);
        imageView.setVisibility(View.GONE);
        return convertView;
    }
}
