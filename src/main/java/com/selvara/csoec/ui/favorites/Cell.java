/*
 * Describes one row of the favorites list, which is either a section header or an item row with an
 * optional thumbnail.
 */
package com.selvara.csoec.ui.favorites;

import android.text.Spannable;

import com.selvara.csoec.model.CsoecItemInterface;

import java.net.URL;

public interface Cell {
	public CsoecItemInterface getItem();
	public Spannable getTitle();
	public boolean isSection();
	public URL getImageURL();
}
