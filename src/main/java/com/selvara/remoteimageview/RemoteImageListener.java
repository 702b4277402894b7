/*
 * Callbacks a loader reports to: load started, bitmap delivered (with a flag for memory-cache
 * hits), or load failed.
 */
package com.selvara.remoteimageview;

import android.graphics.Bitmap;

public interface RemoteImageListener {
    void didStartToLoadBitmap();
    void didEndToLoadBitmap(Bitmap bitmap, boolean fromCache);
    void didFailToLoadBitmap(Exception e);
}
