/*
 * Sets up a fetcher stage with the standard workers: one HttpFetcher instance serves both http and
 * https, and FileFetcher serves file.
 */
package com.selvara.resourceprocessor.fetcher;

import android.content.Context;

import com.selvara.resourceprocessor.fetcher.worker.AssetFetcher;
import com.selvara.resourceprocessor.fetcher.worker.FileFetcher;
import com.selvara.resourceprocessor.fetcher.worker.HttpFetcher;

public class DefaultFetcherStage
extends BasicFetcherStage {
    public DefaultFetcherStage() {
        // With no Context, no asset worker is registered, so asset URIs fail with the
        // missing-worker error.
        this(null);
    }

    public DefaultFetcherStage(Context context) {
    	registerDefaultWorkers(context);
    }

    public void registerDefaultWorkers(Context context) {
        register(new HttpFetcher(),"http", "https");
        register(new FileFetcher(),"file");
        if (context != null) {
        	register(new AssetFetcher(context),"asset");
        }
    }
}
