/*
 * ORMLite-mapped news feed keyed by a string identifier, holding descriptive text fields and the
 * entries that point back to it through NewsEntry's feed column. Equality and hashing follow the
 * identifier without regard to case, matching NewsEntry, and the rest is getters and setters.
 */
package com.selvara.newskit.internal.models;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;

import java.util.Locale;
import com.j256.ormlite.field.ForeignCollectionField;

public final class NewsFeed {
	@DatabaseField(id = true)
	private String identifier = null;
	
	@DatabaseField
	private String author = null;
	
	@DatabaseField
	private String copyright = null;
	
	@DatabaseField
	private String feedDescription = null;
	
	@DatabaseField
	private String feedTitle = null;
	
	@DatabaseField
	private String bundleId = null;
	
	@DatabaseField
	private String link = null;

	/**
	 * Because eager is false, ORMLite queries the entries whose feed column holds this feed's id
	 * only when the collection is iterated, not when the feed is loaded.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<NewsEntry> entries = null;
	
	public NewsFeed() {}
	
    public NewsFeed(String identifier) {
    	this.identifier = identifier;
    }
    
	@Override
	public final boolean equals(Object o) {
		boolean isEquals = false;
		
		if (o != null && o instanceof NewsFeed) {
			NewsFeed second = (NewsFeed) o;
			
			// Same rule as NewsEntry: "Feed1" equals "FEED1", and null identifiers match only each
			// other.
			if (this.identifier != null)
				isEquals = this.identifier.equalsIgnoreCase(second.getIdentifier());
			else
				isEquals = (second.getIdentifier() == null);
		}
		
		return isEquals;
	}

	/**
	 * Follows equals: identifiers that differ only in case give the same hash.
	 */
	@Override
	public final int hashCode() {
		return (this.identifier == null) ? 0 : this.identifier.toLowerCase(Locale.ROOT).hashCode();
	}
	
	@Override
    public final String toString() {
        // Prints only id and author, for example "id=f1, author=null" for a feed without an
        // author.
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(this.identifier);
        sb.append(", author=").append(this.author);
        return sb.toString();
    }

	public final String getIdentifier() {
		return identifier;
	}

	public final void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public final String getAuthor() {
		return author;
	}

	public final void setAuthor(String author) {
		this.author = author;
	}

	public final String getCopyright() {
		return copyright;
	}

	public final void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public final String getFeedDescription() {
		return feedDescription;
	}

	public final void setFeedDescription(String feedDescription) {
		this.feedDescription = feedDescription;
	}

	public final String getFeedTitle() {
		return feedTitle;
	}

	public final void setFeedTitle(String feedTitle) {
		this.feedTitle = feedTitle;
	}

	public final String getBundleId() {
		return bundleId;
	}

	public final void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public final String getLink() {
		return link;
	}

	public final void setLink(String link) {
		this.link = link;
	}

	/**
	 * Null on a feed built with a constructor; ORMLite fills it when the feed is loaded from the
	 * database.
	 */
	public final ForeignCollection<NewsEntry> getEntries() {
		return entries;
	}

	public final void setEntries(ForeignCollection<NewsEntry> entries) {
		this.entries = entries;
	}
}
