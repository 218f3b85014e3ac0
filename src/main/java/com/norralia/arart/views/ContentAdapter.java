/*
 * Feeds a list view from the shared content list, with the count, items and ids all read from
 * ARContentList.shared() on each call. Each row reuses a recycled view and keeps its child views
 * in a holder stored as the view's tag. The row shows the content icon, or a clear placeholder
 * while it starts the icon download. It also shows both titles and a status string chosen from the
 * content's download state.
 */
package com.norralia.arart.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norralia.arart.R;
import com.norralia.arart.contents.ARContent;
import com.norralia.arart.contents.ARContentList;

public class ContentAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private SparseArray<View> views = new SparseArray<>();

	private static class ViewHolder {
		RoundImageView imageView;
		TextView jpNameText;
		TextView enNameText;
		TextView downloadText;
	}

	public ContentAdapter(@NonNull Context context) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() { return ARContentList.shared().count(); }

	@Override
	public Object getItem(int index) {
		return ARContentList.shared().get(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids only identify the same content while the order of
		// the shared list stays the same.
		return index;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is passed in, and the holder saved as its
		// tag spares the findViewById lookups each time the row is reused.
		if (convertView == null) {
			// Inflating without a parent means the root's layout parameters from the layout file
			// are not applied, and the lint suppression above covers this call.
			convertView = inflater.inflate(R.layout.item_content, null);
			holder = new ViewHolder();
			holder.imageView = convertView.findViewById(R.id.imageView);
			holder.jpNameText = convertView.findViewById(R.id.jpNameTextView);
			holder.enNameText = convertView.findViewById(R.id.enNameTextView);
			holder.downloadText = convertView.findViewById(R.id.downloadTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		ARContent content = (ARContent) getItem(position);

		Bitmap bmp = content.getIcon();
		// With no icon yet, the row gets the placeholder and asks the content to fetch it, so the
		// bitmap only appears when getView runs again for this row.
		if (bmp != null) {
			holder.imageView.setImageBitmap(bmp);
		} else {
			holder.imageView.setImageResource(R.drawable.clear_image);
			content.startDownloadIcon();
		}

		holder.jpNameText.setText(content.title);
		holder.enNameText.setText(content.title_en);
		// Only Prepared content shows the downloaded or updatable text, while Downloaded maps to
		// the extracting string; any other state leaves the text of the recycled row unchanged.
		switch (content.getState()) {
			case None:
				holder.downloadText.setText(R.string.downloadable);
				break;
			case Downloading:
				holder.downloadText.setText(R.string.downloading);
				break;
			case Downloaded:
				holder.downloadText.setText(R.string.extracting);
				break;
			case Prepared:
				if (content.isUpdatable()) {
					holder.downloadText.setText(R.string.updatable);
				} else {
					holder.downloadText.setText(R.string.downloaded);
				}
				break;
		}

		return convertView;
	}
}
