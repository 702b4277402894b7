/*
 * Keeps one process-wide loader that holds the context given at init.
 */
package com.selvara.remoteimageloader;

import android.content.Context;

/**
 * Singleton pattern: the application-wide image loader, set up once with the application context.
 */
public class ImageLoader {
    /**
     * Null until init is called.
     */
    private Context context = null;

    private ImageLoader() {
    }

    private static class SingletonHolder {
        private static final ImageLoader INSTANCE = new ImageLoader();
    }

    public static final ImageLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public final void init(final Context ctx) {
        // The context is kept as given, and a later init replaces it.
        this.context = ctx;
    }
}
