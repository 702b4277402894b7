/*
 * ORMLite-mapped news item keyed by a string identifier, with an optional link to its NewsFeed.
 * Equality and hashing use that identifier alone and ignore case, so two instances loaded
 * separately for the same row compare equal and collapse in hash sets. The other members are
 * getters and setters, and isRead turns an unset flag into false.
 */
package com.selvara.newskit.internal.models;

import com.j256.ormlite.field.DatabaseField;

import java.util.Locale;

public final class NewsEntry {
	@DatabaseField(id = true)
	private String identifier = null;
	
	@DatabaseField
	private String content = null;
	
	@DatabaseField
	private String contentType = null;
	
	@DatabaseField
	private String link = null;
	
	@DatabaseField
	private String entryTitle = null;
	
	@DatabaseField
	private String iconURL = null;
	
	@DatabaseField
	private String uuid = null;
	
	@DatabaseField
	private Long publishedDate = null;
	
	@DatabaseField
	private Boolean read = null;
	
    /**
     * Stored as the feed's id; foreignAutoRefresh makes ORMLite load the whole feed whenever an
     * entry is read, and a null feed is allowed.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    private NewsFeed feed = null;
    
    public NewsEntry() {}
    
    public NewsEntry(String identifier) {
    	this.identifier = identifier;
    }
    
	@Override
	public final boolean equals(Object o) {
		boolean isEquals = false;
		
		if (o != null && o instanceof NewsEntry) {
			NewsEntry second = (NewsEntry) o;
			
			// Case is ignored, so "Abc" equals "ABC"; a null identifier matches only another null
			// one, and objects of other types never match.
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
        // Only id and title are printed, for example "id=42, entryTitle=Hello".
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(this.identifier);
        sb.append(", entryTitle=").append(this.entryTitle);
        return sb.toString();
    }
	
	public final String getIdentifier() {
		return identifier;
	}

	public final void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public final String getContent() {
		return content;
	}

	public final void setContent(String content) {
		this.content = content;
	}

	public final String getContentType() {
		return contentType;
	}

	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public final String getLink() {
		return link;
	}

	public final void setLink(String link) {
		this.link = link;
	}

	public final String getEntryTitle() {
		return entryTitle;
	}

	public final void setEntryTitle(String entryTitle) {
		this.entryTitle = entryTitle;
	}

	public final String getIconURL() {
		return iconURL;
	}

	public final void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public final String getUuid() {
		return uuid;
	}

	public final void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public final Long getPublishedDate() {
		return publishedDate;
	}

	public final void setPublishedDate(Long publishedDate) {
		this.publishedDate = publishedDate;
	}

	public final boolean isRead() {
		// An unset (null) flag reads as false.
		boolean isRead = false;
		
		if (read != null)
			isRead = read;
		
		return isRead;
	}

	public final void setRead(Boolean read) {
		this.read = read;
	}

	public final NewsFeed getFeed() {
		return feed;
	}

	public final void setFeed(NewsFeed feed) {
		this.feed = feed;
	}
}
