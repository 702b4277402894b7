/*
 * Builds the favorites list as a flat sequence of cells: an alerts header followed by one row per
 * alert, then a news header followed by one row per news item, with a single "none" header in
 * place of an empty group. FavoritesFragment clears the adapter and then passes alerts and news in
 * that order, and both setters append to the shared cell list. getView turns each cell into a
 * header row or an item row, and every item row's image layout is kept so the host can pause and
 * resume image loading.
 */
package com.selvara.csoec.ui.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selvara.csoec.R;
import com.selvara.csoec.model.CsoecAlert;
import com.selvara.csoec.model.CsoecItemInterface;
import com.selvara.csoec.model.CsoecNews;
import com.selvara.remoteimageview.RemoteImageLayout;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoriteItemArrayAdapter extends ArrayAdapter<CsoecItemInterface> {
	/**
	 * Caches a row's views in its tag; imageView stays null for header rows, which is how getView
	 * tells what kind of row a recycled view is.
	 */
	class ViewHolder {
		public TextView title = null;
		public RemoteImageLayout imageView = null;
	}

	private final List<CsoecAlert> alerts = new ArrayList<CsoecAlert>();
	private final List<CsoecNews> news = new ArrayList<CsoecNews>();
	/**
	 * Holds the rows actually shown, headers included; alerts and news keep the raw items for the
	 * selection lists returned by the getters.
	 */
	private final List<Cell> cells = new ArrayList<Cell>();
	/**
	 * Every item image layout inflated by getView is added here, once per row created, so onPause
	 * and onResume reach all of them.
	 */
	private final Set<RemoteImageLayout> remoteImageLayoutPool = new HashSet<RemoteImageLayout>();

	public FavoriteItemArrayAdapter(final Context context) {
		// No resource id is given because getView inflates its own layouts, and the rows come from
		// cells rather than from the base class's array.
		super(context, -1);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// A recycled row of the cell's kind is reused, with its holder in its tag. Otherwise a new
		// row is inflated from the layout that matches the cell kind.
		Cell cell = cells.get(position);
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = (convertView != null) ? (ViewHolder) convertView.getTag() : null;
		View rowView = convertView;
		// A recycled row is rebuilt when its kind does not match. A header row offered for an item
		// cell gives true (imageView null) against false (isSection), so the comparison fails and
		// a fresh item layout is inflated.
		if (holder == null || (holder.imageView == null) != cell.isSection()) {
			holder = new ViewHolder();
			if (cell.isSection()) {
				rowView = inflater.inflate(R.layout.section_cell, null);
				holder.title = (TextView)rowView.findViewById(android.R.id.title);
			} else {
				rowView = inflater.inflate(R.layout.item_cell, null);
				holder.title = (TextView)rowView.findViewById(R.id.content);
				holder.imageView = (RemoteImageLayout)rowView.findViewById(R.id.imageview);
				this.remoteImageLayoutPool.add(holder.imageView);
			}
			rowView.setTag(holder);
		}
		// setOnClickListener makes the header row clickable, so the row takes its own taps and the
		// list's item click, which expects an item behind the row, is not raised for headers.
		if (cell.isSection()) {
			rowView.setOnClickListener(null);
			rowView.setOnLongClickListener(null);
			rowView.setLongClickable(false);
		}
		if (holder != null) {
			holder.title.setText(cell.getTitle());
			if (holder.imageView != null) {
				// Clears the previous picture first, so a recycled row does not show the image of
				// the item it held before while the new one loads.
				holder.imageView.getImageView().setImageBitmap(null);
				final URL imageUrl = cell.getImageURL();
				if (imageUrl != null) {
					holder.imageView.setUrl(imageUrl);

				} else {
					holder.imageView.getImageView().setImageBitmap(null);
				}
			}
		}
		return rowView;
	}

	/**
	 * All four collections are emptied so that the setters can rebuild the cells from scratch.
	 */
	@Override
	public void clear() {
		super.clear();
		this.news.clear();
		this.alerts.clear();
		this.cells.clear();
	}

	/**
	 * Appends to cells rather than replacing them, so it must follow clear(); the given collection
	 * is copied into alerts.
	 */
	public void setAlerts(final Collection<? extends CsoecAlert> listAlertItems) {
		this.alerts.clear();
		this.alerts.addAll(listAlertItems);
		// Example: two alerts give three cells, one header and two item rows; no alerts give a
		// single "Aucune alerte" header.
		if (!this.alerts.isEmpty()) {
			this.cells.add(new SectionCell("Alertes"));
			for (CsoecAlert alertItem: this.alerts) {
				this.cells.add(new ItemCell(alertItem));
			}
		} else {
			this.cells.add(new SectionCell("Aucune alerte"));
		}
		this.notifyDataSetChanged();
	}

	/**
	 * Same scheme as setAlerts; because it is called after it, the news cells follow the alert
	 * cells.
	 */
	public void setNews(List<? extends CsoecNews> newsItems) {
		this.news.clear();
		this.news.addAll(newsItems);
		if (!this.news.isEmpty()) {
			this.cells.add(new SectionCell("Actualités"));
			for (CsoecNews newsItem: this.news) {
				this.cells.add(new ItemCell(newsItem));
			}
		} else {
			this.cells.add(new SectionCell("Aucune actualité"));
		}
		this.notifyDataSetChanged();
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
	 * Returns the live list, not a copy; it holds the alerts from the last setAlerts call, in cell
	 * order.
	 */
	public final List<CsoecAlert> getAlertItems() {
		return this.alerts;
	}

	public final List<CsoecNews> getNewsItems() {
		return this.news;
	}

	/**
	 * Counts cells, headers included, because the base class's own array is never filled here.
	 */
	@Override
	public int getCount() {
		return this.cells.size();
	}
	
	/**
	 * Returns null both for header cells and for a position past the end; once setAlerts has run,
	 * position 0 holds a header and so yields null.
	 */
	public CsoecItemInterface getItemAtPosition(int location) {
		if (this.cells != null && this.cells.size() > location) {
			return this.cells.get(location).getItem();
		} else {
			return null;
		}
	}

}
