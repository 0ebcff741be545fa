/*
 * Lists the entries of the static FlashQueueActivity.queue, one row per item, showing its command
 * and argument. For install, the argument is cut down to its file name. Each row's delete button
 * asks the activity to remove that position, and every row that is bound reports its height into
 * activity.maxItemHeight.
 */
package com.welnelin.flashify;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

class QueueAdapter extends BaseAdapter {
	
	final FlashQueueActivity activity;
	
	QueueAdapter(FlashQueueActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return FlashQueueActivity.queue.size();
	}

	@Override
	public Object getItem(int position) {
		return FlashQueueActivity.queue.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when an earlier item is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(activity);
			convertView = inflater.inflate(R.layout.list_item_extension, parent, false);
		}
		TextView commandView = convertView.findViewById(android.R.id.text1);
		TextView argumentView = convertView.findViewById(android.R.id.text2);
		QueueItem current = (QueueItem) getItem(position);
		commandView.setText(current.command);
		// For install the argument is a path, so for example x/rom.zip is shown as rom.zip.
		if (current.command.equals("install")) {
			File file = new File(current.argument);
			argumentView.setText(file.getName());
		} else {
			argumentView.setText(current.argument);
		}
		// A new listener is attached on every bind, so a recycled row always removes the position
		// it currently shows.
		convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.removeItem(position);
			}
			
		});
		// A freshly inflated row that has not been laid out has height 0, so only bound recycled
		// rows can raise the maximum.
		activity.maxItemHeight = Math.max(activity.maxItemHeight, convertView.getHeight());
		return convertView;
	}

}
