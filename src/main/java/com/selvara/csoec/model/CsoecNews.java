/*
 * Persisted news record for the ORM base class. Its marker annotations give each stored field's
 * length, index and nullability, and it is reachable through CsoecItemInterface like CsoecAlert.
 * getNews finds a record by uuid. Derived getters build a shared text, a summary with a bold
 * title, a long date string and a list of link maps. The link list is parsed from linksValue on
 * first use and dropped whenever linksValue is set again.
 */
package com.selvara.csoec.model;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.annotation.BooleanFieldMarker;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DataModelMarker;
import com.selvara.orm.annotation.DoubleFieldMarker;
import com.selvara.orm.models.ManagedObject;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.util.List;
import java.util.Map;

@DataModelMarker(name = "csoec") public class CsoecNews extends ManagedObject implements CsoecItemInterface {
    /**
     * Marked for a database index, and it is the only field getNews filters on.
     */
    @CharFieldMarker(dbIndex = true, maxLength = 255) public String uuid = "";
    /**
     * Marked non-blank and non-null. getSummaryContentDescription uses its length as the end of
     * the bold span.
     */
    @CharFieldMarker(blank = false, maxLength = 255, nullable = false) private String summaryTitle = "";
    @CharFieldMarker(blank = true, maxLength = 2048, nullable = true) private String summaryThumbnailUrlString = "";
    @CharFieldMarker(blank = true, maxLength = 255, nullable = true) private String summaryDescription = "";
    @DoubleFieldMarker private Double creationTimestamp = null;
    @CharFieldMarker(blank = true, maxLength = 255, nullable = true) private String theme = null;
    @CharFieldMarker(blank = true, maxLength = 255, nullable = true) private String title = null;
    @CharFieldMarker(blank = true, maxLength = 2048, nullable = true) private String thumbnailUrlString = null;
    @CharFieldMarker(blank = true, maxLength = 2048, nullable = true) private String fullDescription = null;
    @CharFieldMarker(blank = true, maxLength = 2048, nullable = true) private String videoUrlString = null;
    @CharFieldMarker(blank = true, maxLength = 2048, nullable = true) private String masterTitleUrlString = null;
    @CharFieldMarker(blank = true, maxLength = 2048, nullable = true) private String linksValue = null;
    /**
     * Held in memory only, with no marker. It is the parsed form of linksValue and is rebuilt
     * lazily.
     */
    private List<Map<String, String>> linksArray = null;
    @BooleanFieldMarker(nullable = true)  private Boolean favorite = null;

    public CsoecNews(ManagedObjectContext managedObjectContext, Uri uri) {
        super(managedObjectContext, uri);
    }

    /**
     * A null uuid or context throws InvalidParameterException. Otherwise a query for "CsoecNews"
     * objects with that uuid returns the first hit, or null when nothing matches.
     */
    public static CsoecNews getNews(String uuid, ManagedObjectContext moc){
        if(uuid == null || moc == null){
            throw new InvalidParameterException();
        }

        List<CsoecNews> news = (List<CsoecNews>) moc.getObjects("CsoecNews").filter("uuid", uuid).result();
        return news.size() > 0 ? news.get(0) : null;
    }

    public final String getUuid()                { return this.uuid; }
    public final void setUuid(String o)          { this.uuid = o; }

    public final String getSummaryTitle()        { return this.summaryTitle; }
    public final void setSummaryTitle(String o)  { this.summaryTitle = o; }

    public final String getSummaryThumbnailUrlString()       { return this.summaryThumbnailUrlString; }
    public final void setSummaryThumbnailUrlString(String o) { this.summaryThumbnailUrlString = o; }

    public final String getSummaryDescription()              { return this.summaryDescription; }
    public final void setSummaryDescription(String o)        { this.summaryDescription = o; }

    public final Double getCreationTimestamp()               { return this.creationTimestamp; }
    public final void setCreationTimestamp(Double o)         { this.creationTimestamp = o; }

    public final String getTheme()     { return this.theme; }
    public final void setTheme(String o) { this.theme = o; }

    public final String getTitle()     { return this.title; }
    public final void setTitle(String o) { this.title = o; }

    public final String getThumbnailUrlString()       { return this.thumbnailUrlString; }
    public final void setThumbnailUrlString(String o) { this.thumbnailUrlString = o; }

    public final String getFullDescription()          { return this.fullDescription; }
    public final void setFullDescription(String o)    { this.fullDescription = o; }

    public final String getVideoUrlString()           { return this.videoUrlString; }
    public final void setVideoUrlString(String o)     { this.videoUrlString = o; }

    public final String getMasterTitleUrlString()       { return this.masterTitleUrlString; }
    public final void setMasterTitleUrlString(String o) { this.masterTitleUrlString = o; }

    /**
     * Returns false for an unset (null) flag.
     */
    public final Boolean getFavorite()  { return this.favorite != null ? this.favorite : false; }
    public final void setFavorite(Boolean o) { this.favorite = o; }

    public final String getLinksValue()   { return this.linksValue; }
    /**
     * Any new value, including null, discards the parsed list so the next read cannot return links
     * from the old value.
     */
    public final void setLinksValue(String value)   {
        this.linksValue = value;
        this.linksArray = null;
    }

    /**
     * Falls back from title to summaryTitle to "". A title of "" is still returned, since only
     * null triggers the fallback.
     */
    public final String getSharedDescription() {
        if(this.title != null){ return this.title; }
        return this.summaryTitle != null ? this.summaryTitle : "";
    }

    /**
     * Only summaryTitle is bold. For example, "Budget" plus "vote" gives "Budget vote", with the
     * span covering characters 0 to 6; with no summaryDescription it is "Budget" alone.
     */
    public final Spannable getSummaryContentDescription() {
        StringBuilder combinedString = new StringBuilder(this.summaryTitle);
        // Only a null summaryDescription leaves out the separating space. An empty one yields
        // "Budget " with a trailing space.
        if (summaryDescription != null) {
            combinedString.append(" ").append(summaryDescription);
        }
        Spannable combinedAttributedString = new SpannableString(combinedString);
        combinedAttributedString.setSpan(new StyleSpan(Typeface.BOLD), 0, summaryTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return combinedAttributedString;
    }

    public final String getDateDescription() {
        if (this.creationTimestamp != null) {
            // The stored value is in seconds, and times 1000 it is the millisecond count
            // DateFormat formats. For example, 2.0E9 becomes 2.0E12, shown in the long style of
            // the default locale.
            return DateFormat.getDateInstance(DateFormat.LONG).format(this.creationTimestamp * 1000.0);
        }
        // Returns null when there is no timestamp.
        return null;
    }

    public final List<Map<String, String>> getLinksArray() {
        // Runs the serializer once per linksValue. A null linksValue leaves the result null, and
        // later calls return the cached list.
        if(this.linksArray ==null && this.linksValue !=null ){
            CsoecLinksSerializer linksSerialyzer = new CsoecLinksSerializer();
            this.linksArray = linksSerialyzer.deserializeData(this.linksValue);
        }
        return this.linksArray;
    }

    /**
     * Exposes this object as its ORM base type to code that holds only the interface.
     */
    public ManagedObject getManagedObject(){ return this; }
}
