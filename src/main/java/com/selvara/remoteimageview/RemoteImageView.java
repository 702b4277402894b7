/*
 * An ImageView that shows the bitmap for a URL, handing fetching and caching to a lazily created
 * RemoteImageLoader. The loader's callbacks set the image and are passed on to an optional outside
 * listener. setUrl stores the URL and loads it at once; onPause cancels a pending fetch and
 * onResume requests the stored URL again.
 */
package com.selvara.remoteimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.net.URL;

public class RemoteImageView extends ImageView {

    private RemoteImageListener listener = null;
    private URL url = null;
    private RemoteImageLoader loader = null;

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The loader is created on first use with the view's context, so the constructors do no
     * loading work.
     */
    private RemoteImageLoader getLoader() {
        if(loader == null) {
            loader = new RemoteImageLoader(this.getContext());
            loader.setListener(loaderListener);
        }
        return loader;
    }

    public void onResume() { 
        this.getLoader().loadUrl(this.url);
    }

    public void onPause() { 
        this.getLoader().cancel();
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(final URL url) {
        // Passing null clears the stored URL and cancels any pending fetch, but leaves the current
        // image on screen.
        this.url = url;
        this.getLoader().loadUrl(url);
    }


    public void setListener(RemoteImageListener listener) {
        this.listener = listener;
    }

    private final RemoteImageListener loaderListener = new RemoteImageListener() {
        @Override
        public final void didStartToLoadBitmap() {
            if(listener != null) {
                listener.didStartToLoadBitmap();
            }
        }
        @Override
        public final void didEndToLoadBitmap(Bitmap bitmap, boolean fromCache) {
            // The image is set before the outside listener is notified, so the listener already
            // sees the updated view. A failure leaves the previous image in place.
            setImageBitmap(bitmap);

            if(listener != null) {
                listener.didEndToLoadBitmap(bitmap, fromCache);
            }
        }
        @Override
        public final void didFailToLoadBitmap(Exception e) {
            if(listener != null) {
                listener.didFailToLoadBitmap(e);
            }
        }
    };

}
