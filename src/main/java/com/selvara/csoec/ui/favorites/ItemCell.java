/*
 * Adapts a stored alert or news item to a list row, using its summary text as the title and its
 * thumbnail string as the image address.
 */
package com.selvara.csoec.ui.favorites;

import android.text.Spannable;

import com.selvara.csoec.model.CsoecItemInterface;
import com.selvara.logutils.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class ItemCell implements Cell {
	private CsoecItemInterface item = null;
	
	public ItemCell(CsoecItemInterface item) {
		this.item = item;
	}
	
	@Override
	public CsoecItemInterface getItem() {
		return this.item;
	}

	@Override
	public Spannable getTitle() {
		return this.item.getSummaryContentDescription();
	}

	@Override
	public boolean isSection() {
		return false;
	}

	@Override
	public URL getImageURL() {
		// A null or empty thumbnail string, or one that is not a valid URL (which is logged),
		// yields null, so the adapter shows no image.
		if (this.item.getSummaryThumbnailUrlString() != null && this.item.getSummaryThumbnailUrlString().length() > 0) {
			try {
				return new URL(this.item.getSummaryThumbnailUrlString());
			} catch (MalformedURLException e) {
				Log.e(this.getClass().getName(), "cannot build image url: " + e.getLocalizedMessage());
			}
		}
		return null;
	}
}
