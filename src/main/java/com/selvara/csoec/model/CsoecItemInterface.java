/*
 * Common read view of a news or alert item, implemented by CsoecNews and CsoecAlert. Favorite is
 * the only property it lets callers change.
 */
package com.selvara.csoec.model;

import android.text.Spannable;

import com.selvara.orm.models.ManagedObject;

import java.util.List;
import java.util.Map;

public interface CsoecItemInterface {
    String getUuid();

    String getSummaryThumbnailUrlString();

    Double getCreationTimestamp();

    String getTheme();

    String getTitle();

    String getThumbnailUrlString();

    String getFullDescription();

    String getVideoUrlString();

    String getMasterTitleUrlString();

    /**
     * Both implementations return false rather than null when the flag is unset.
     */
    Boolean getFavorite();
    void setFavorite(Boolean favorite);

    String getSharedDescription();

    Spannable getSummaryContentDescription();

    String getDateDescription();

    List<Map<String, String>> getLinksArray();

    ManagedObject getManagedObject();

}
