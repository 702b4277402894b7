/*
 * Lays a RemoteImageView over the whole area and centres an indeterminate ProgressBar above it.
 * The bar's visibility is tied to the image view's load callbacks: it is shown when a load starts
 * and hidden when the load ends or fails. URL and lifecycle calls are passed on to the inner image
 * view, and getters expose both children for further styling.
 */
package com.selvara.remoteimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.net.URL;

public class RemoteImageLayout extends RelativeLayout {

    private RemoteImageView remoteImageView = null;
    private ProgressBar progressBar = null;

    public RemoteImageLayout(Context context) {
        super(context);
        this.initialize(context);
    }

    public RemoteImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initialize(context);
    }

    public RemoteImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initialize(context);
    }

    private void initialize(Context context) {
        // Image view
        remoteImageView = new RemoteImageView(context);
        remoteImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        remoteImageView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The callbacks read the progressBar field when they run, not when they are created. The
        // field is assigned below, before any URL can be set on this layout.
        remoteImageView.setListener(new RemoteImageListener() {
            @Override
            public final void didStartToLoadBitmap() {
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public final void didEndToLoadBitmap(Bitmap bitmap, boolean fromCache) {
                // A cache hit calls the start and end callbacks back to back, so the bar is shown
                // and hidden again within the same call.
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public final void didFailToLoadBitmap(Exception error) {
                progressBar.setVisibility(View.GONE);
            }
        });

        // ProgressBar
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        progressBar.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminate(true);
        // The bar stays hidden until the first load starts.
        progressBar.setVisibility(View.GONE); // By default hide it

        // Add them
        this.addView(remoteImageView);
        this.addView(progressBar);

        {
            // Center progress bar
            LayoutParams progressBarParams = (LayoutParams)progressBar.getLayoutParams();
            // These are the params set above. They are changed in place and applied again so the
            // rule takes effect.
            progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBar.setLayoutParams(progressBarParams);
        }

        // Center image
        {
            LayoutParams params = (LayoutParams)remoteImageView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            remoteImageView.setLayoutParams(params);
        }
    }

    public void setUrl(URL url) {
        remoteImageView.setUrl(url);
    }

    public URL getUrl() {
        return remoteImageView.getUrl();
    }

    /**
     * onResume makes the inner view request its stored URL again, and onPause cancels any fetch
     * still pending.
     */
    public void onResume() {
        remoteImageView.onResume();
    }

    public void onPause() {
        remoteImageView.onPause();
    }

    public ImageView getImageView() {
        return remoteImageView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

}
