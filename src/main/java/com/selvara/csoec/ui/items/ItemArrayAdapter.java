/*
 * Lists stored items of one kind, each row showing the summary text and a thumbnail loaded from
 * its URL. Rows are recycled through a holder kept in the view tag. Every image layout created is
 * kept so that onPause and onResume can reach it. addAll also keeps a separate copy of the last
 * batch for getAllItems.
 */
package com.selvara.csoec.ui.items;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvara.csoec.R;
import com.selvara.csoec.model.CsoecItemInterface;
import com.selvara.logutils.Log;
import com.selvara.remoteimageview.RemoteImageLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemArrayAdapter extends ArrayAdapter<CsoecItemInterface> {
	class ViewHolder {
		public TextView title = null;
		public RemoteImageLayout imageView = null;
	}

	/**
	 * Copy of the collection passed to the last addAll; null until the first call.
	 */
	private List<CsoecItemInterface> items = null;
	/**
	 * Gets one entry per row inflated by getView.
	 */
	private final Set<RemoteImageLayout> remoteImageLayoutPool = new HashSet<RemoteImageLayout>(); 
	
	public ItemArrayAdapter(final Context context) {
		super(context, -1);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		
		if (rowView != null) {
			// Every row comes from item_cell, so a recycled row always carries a holder with both
			// views set.
			holder = (ViewHolder) rowView.getTag();
		} else { 
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.item_cell, null);
			holder = new ViewHolder();
			holder.title = (TextView)rowView.findViewById(R.id.content);
			holder.imageView = (RemoteImageLayout)rowView.findViewById(R.id.imageview);
			this.remoteImageLayoutPool.add(holder.imageView);
			rowView.setTag(holder);
		}

		final CsoecItemInterface item = this.getItem(position);
		holder.title.setText(item.getSummaryContentDescription());
		// Clears the old picture before loading, so a recycled row does not show the previous
		// item's image.
		holder.imageView.getImageView().setImageBitmap(null);
		if (item.getSummaryThumbnailUrlString() != null && item.getSummaryThumbnailUrlString().length() > 0) {
			try {
				holder.imageView.setUrl(new URL(item.getSummaryThumbnailUrlString()));
			} catch (MalformedURLException e) {
				// A malformed address is only logged, and the row keeps the cleared image.
				Log.e(this.getClass().getName(), "cannot build image url: " + e.getLocalizedMessage());
			}
		} else {
			holder.imageView.getImageView().setImageBitmap(null);
		}
		return rowView;
	}

	/**
	 * Each item goes through super.add, and items is replaced by a copy of this batch rather than
	 * extended. After clear() and addAll of three items, both hold those three. An empty
	 * collection skips the notify call here.
	 */
	@Override
	public void addAll(final Collection<? extends CsoecItemInterface> collection) {
		for (CsoecItemInterface item: collection) {
			super.add(item);
		}
		this.items = new ArrayList<CsoecItemInterface>(collection);
		if (!collection.isEmpty()) {
			this.notifyDataSetChanged();
		}
	}

	public void onResume() {
		for (RemoteImageLayout remoteImageLayout: this.remoteImageLayoutPool) {
			remoteImageLayout.onResume();
		}
	}

	public void onPause() {
		for (RemoteImageLayout remoteImageLayout: this.remoteImageLayoutPool) {
			remoteImageLayout.onPause();
		}
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public final List<CsoecItemInterface> getAllItems() {
		return this.items;
	}
}
