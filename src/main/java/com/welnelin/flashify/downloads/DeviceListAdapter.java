/*
 * A list adapter that shows DownloadItems in the file explorer row layout: the version as the
 * title, the description as an optional summary, and no icon. setItems and setFilter only store
 * their values and do not notify the list, so a redraw needs notifyDataSetChanged from the caller.
 * When a filter is set, the first match in the title, ignoring case, is styled.
 */
package com.welnelin.flashify.downloads;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.flashify.R;

import java.util.List;
import java.util.Locale;

class DeviceListAdapter extends BaseAdapter {

    private Context context;
    private List<DownloadItem> items;
    private String filter;

    public DeviceListAdapter(final Context context) {
        this.context = context;
    }

    private void highlightMatch(TextView textViewTitle, String title,
            String subContent)
    {
        // The SPANNABLE buffer type makes getText return a Spannable that the span can be set on.
        textViewTitle.setText(title, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) textViewTitle.getText();
        // Example: title "Version 4.2" with filter "4.2" gives start 8, and the span covers 8 to
        // 11.
        int start = title.toLowerCase(Locale.US).indexOf(subContent
                .toLowerCase(Locale.US));

        spannable.setSpan(new TextAppearanceSpan(context, R.style.filter_text_style),
                start, start + subContent.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setFilter(final String filter) {
        this.filter = filter;
    }

    public void setItems(List<DownloadItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // The list has zero rows until setItems receives a list.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay the same across setItems calls.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.file_explorer_item, parent,
                    false);
            // A clickable row view would take the touch itself, so it is made non-clickable to let
            // the list's item handler get row clicks.
            convertView.setClickable(false);
        }

        TextView textViewTitle = convertView
                .findViewById(R.id.textViewTitle);
        TextView textViewSummary = convertView
                .findViewById(R.id.textViewSummary);
        ImageView icon = convertView
                .findViewById(R.id.imageViewIcon);

        // load item based on position
        DownloadItem item = (DownloadItem)getItem(position);

        // highlight filter match inside title
        if (!TextUtils.isEmpty(filter)) {
            highlightMatch(textViewTitle, item.getVersion(), filter);
        } else {
            textViewTitle.setText(item.getVersion());
        }

        // set summary
        if (!TextUtils.isEmpty(item.getDescription())) {
            // Visibility is set both ways on every bind, because convertView may be a recycled row
            // whose summary was shown or hidden for another item.
            textViewSummary.setVisibility(View.VISIBLE);
            textViewSummary.setText(item.getDescription());
        } else {
            textViewSummary.setVisibility(View.GONE);
        }

        // Cleared and hidden on every bind, so a recycled row never shows an earlier bitmap.
        icon.setImageBitmap(null);
        icon.setVisibility(View.GONE);

        // return the inflated or reused view w/ data inside it
        return convertView;
    }
}
