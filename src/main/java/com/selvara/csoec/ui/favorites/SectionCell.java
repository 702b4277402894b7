/*
 * A header row that shows fixed text and has neither an item behind it nor an image.
 */
package com.selvara.csoec.ui.favorites;

import android.text.Spannable;
import android.text.SpannableString;

import com.selvara.csoec.model.CsoecItemInterface;

import java.net.URL;

public class SectionCell implements Cell {
	private String title = null;
	
	public SectionCell(String title) {
		this.title = title;
	}
	
	/**
	 * The null item marks a header; getItemAtPosition passes it on for header positions.
	 */
	@Override
	public CsoecItemInterface getItem() {
		return null;
	}
	
	@Override
	public Spannable getTitle() {
		return new SpannableString(this.title);
	}

	@Override
	public boolean isSection() {
		return true;
	}

	@Override
	public URL getImageURL() {
		return null;
	}
}
