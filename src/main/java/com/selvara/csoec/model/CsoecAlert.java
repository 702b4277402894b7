/*
 * Persisted alert record for the ORM base class. Its marker annotations give each stored field's
 * length, index and nullability. It implements CsoecItemInterface, so callers can use it through
 * the same interface as CsoecNews, and the static getAlert finds a record by uuid. Besides plain
 * accessors it derives display values: a shared text, a summary with a bold title, a long-form
 * date, and a list of link maps. That list is parsed from linksValue by CsoecLinksSerializer on
 * first use and cached until linksValue is set again.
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

@DataModelMarker(name = "csoec") public class CsoecAlert extends ManagedObject implements CsoecItemInterface {
    /**
     * Indexed, and it is the field getAlert filters on.
     */
    @CharFieldMarker(dbIndex = true, maxLength = 255) public String uuid = "";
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
     * Has no field marker. It caches the parsed form of linksValue, is built on demand by
     * getLinksArray and is reset by setLinksValue.
     */
    private List<Map<String, String>> linksArray = null;
    @BooleanFieldMarker(nullable = true)  private Boolean favorite = null;

    public CsoecAlert(ManagedObjectContext managedObjectContext, Uri uri) {
        super(managedObjectContext, uri);
    }

    /**
     * Throws InvalidParameterException when either argument is null. Otherwise it returns the
     * first stored alert whose uuid matches, or null when none does, so duplicates resolve to
     * whichever the query lists first.
     */
    public static CsoecAlert getAlert(String uuid, ManagedObjectContext moc){
        if(uuid == null || moc == null){
            throw new InvalidParameterException();
        }

        List<CsoecAlert> alerts = (List<CsoecAlert>) moc.getObjects("CsoecAlert").filter("uuid", uuid).result();
        return alerts.size() > 0 ? alerts.get(0) : null;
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
     * An unset flag reads as false, so this getter never returns null even though setFavorite may
     * store null.
     */
    public final Boolean getFavorite()  { return this.favorite != null ? this.favorite : false; }
    public final void setFavorite(Boolean o) { this.favorite = o; }

    public final String getLinksValue()   { return this.linksValue; }
    /**
     * Clearing the cache makes the next getLinksArray call parse the new value.
     */
    public final void setLinksValue(String value)   {
        this.linksValue = value;
        this.linksArray = null;
    }

    /**
     * Prefers title, then summaryTitle, and returns an empty string only when both are null.
     */
    public final String getSharedDescription() {
        if(this.title != null){ return this.title; }
        return this.summaryTitle != null ? this.summaryTitle : "";
    }

    /**
     * Example: summaryTitle "Tax" and summaryDescription "due" give "Tax due", with characters 0
     * to 3 ("Tax") in bold; with no summaryDescription it is "Tax" alone.
     */
    public final Spannable getSummaryContentDescription() {
        StringBuilder combinedString = new StringBuilder(this.summaryTitle);
        // An empty summaryDescription still adds the space, giving "Tax " for a title of "Tax".
        // Only null leaves the space out.
        if (summaryDescription != null) {
            combinedString.append(" ").append(summaryDescription);
        }
        Spannable combinedAttributedString = new SpannableString(combinedString);
        // The bold span ends at the title's length, so the appended description keeps regular
        // weight.
        combinedAttributedString.setSpan(new StyleSpan(Typeface.BOLD), 0, summaryTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return combinedAttributedString;
    }

    public final String getDateDescription() {
        if (this.creationTimestamp != null) {
            // creationTimestamp is held in seconds and is multiplied by 1000 into the millisecond
            // count that DateFormat.format accepts. For example, 1.5E9 becomes 1.5E12 ms, which is
            // shown in the long date style of the default locale.
            return DateFormat.getDateInstance(DateFormat.LONG).format(this.creationTimestamp * 1000.0);
        }
        // A missing timestamp gives null, not an empty string.
        return null;
    }

    /**
     * Parses only when no cached list exists and linksValue is non-null. It therefore returns null
     * while linksValue is null, and the same list object on later calls.
     */
    public final List<Map<String, String>> getLinksArray() {
        if(this.linksArray ==null && this.linksValue !=null ){
            CsoecLinksSerializer linksSerialyzer = new CsoecLinksSerializer();
            this.linksArray = linksSerialyzer.deserializeData(this.linksValue);
        }
        return this.linksArray;
    }

    /**
     * Returns this alert itself, so code holding only the interface can reach its ORM base type.
     */
    public ManagedObject getManagedObject(){ return this; }
}
