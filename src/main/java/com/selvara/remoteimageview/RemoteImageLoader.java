/*
 * Loads the bitmap for a URL on behalf of one view. It looks first in an in-memory LRU cache
 * shared by every instance; otherwise it starts BitmapFetcherService with a fetch contract and
 * waits for the result on LocalBroadcastManager. Each loader has at most one fetch pending.
 * Loading a different URL cancels the current fetch by unregistering the receiver and sending the
 * service a cancel contract keyed like the fetch. Successful results are cached under the contract
 * key and reported to the listener, while failures are logged and reported. loadUrl must be called
 * on the main thread.
 */
package com.selvara.remoteimageview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;

import com.selvara.logutils.Log;
import com.selvara.remoteimageview.service.BitmapFetcherService;
import com.selvara.remoteimageview.service.CancelFetchBitmapContract;
import com.selvara.remoteimageview.service.FetchBitmapContract;
import com.selvara.remoteimageview.service.common.ImageServiceContract;

import java.net.URL;
import java.util.Locale;

public class RemoteImageLoader {

    private RemoteImageListener listener = null;

    /**
     * Holds the fetch in flight. It is non-null exactly while broadcastReceiver is registered:
     * start, cancel and onReceive change the two together.
     */
    private FetchBitmapContract pendingFetchContract = null;

    private Context context = null;

    /**
     * These static counters are shared by all loaders and feed stats().
     */
    private static int cacheHit = 0;
    private static int cacheMiss = 0;
    /**
     * Created by the first constructor call and shared by all later loaders. Its size is measured
     * in kilobytes.
     */
    public static ImageLruCache memoryCache = null;

    public RemoteImageLoader(Context context) {
        this.context = context;

        if(memoryCache == null) {
            // With a 64 MB heap, maxMemory is 65536 KB and cacheSize is 8192 KB, which stays as
            // is. A 12 MB heap gives 1536 KB, which is raised to 2048 KB. A 256 MB heap gives
            // 32768 KB, which is capped at 15360 KB.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8; // Use 1/8th of the available memory for this memory cache

            // Min/max
            int boundedCacheSize = cacheSize;
            // The maxMemory guards keep the floor and the cap from being applied when the heap
            // itself is smaller than those bounds.
            if(boundedCacheSize < 2048 && maxMemory > 2048) {
                boundedCacheSize = 2048;
            }
            if(boundedCacheSize > 15 * 1024 && 15 * 1024 < maxMemory) {
                boundedCacheSize = 15 * 1024;
            }
            memoryCache = new ImageLruCache(boundedCacheSize);
        }
    }

    public void setListener(RemoteImageListener listener) {
        this.listener = listener;
    }

    public void loadUrl(URL url) throws IllegalThreadStateException {
        // The pending contract and the cache are also touched in onReceive, which
        // LocalBroadcastManager runs on the main thread. Keeping loadUrl on that thread leaves all
        // access on one thread.
        if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalThreadStateException();
        }

        // A null URL cancels any pending fetch and fires no listener callback.
        if(url == null) {
            this.cancel();
        } else {
            FetchBitmapContract newContract = new FetchBitmapContract(url);
            // If the same key is already pending, nothing happens, so repeated setUrl or onResume
            // calls for an in-flight URL do not restart it. Once a fetch has finished, the same
            // URL loads again, normally from the cache.
            if(pendingFetchContract == null ||  pendingFetchContract.getContractKey().equals(newContract.getContractKey()) == false) {
                this.cancel();

                if(this.listener != null) {
                    this.listener.didStartToLoadBitmap();
                }

                // If we have a cache, check for it!
                Bitmap b = memoryCache.get(newContract.getContractKey());
                if(b == null) {
                    cacheMiss++;
                    this.start(newContract);
                } else {
                    cacheHit++;
                    if(this.listener != null) {
                        this.listener.didEndToLoadBitmap(b, true);
                    }
                }
            }
        }
    }

    private void start(FetchBitmapContract contract) {
        this.pendingFetchContract = contract;

        // The receiver is registered before the service is started, so no result can arrive while
        // nobody is listening.
        this.waitForResult(true);
        Intent intent = contract.toIntent(this.context);
        this.context.startService(intent);
    }

    public void cancel() {
        if(this.pendingFetchContract != null) {

            // Unregister
            this.waitForResult(false);

            // Emit a cancel
            ImageServiceContract contract = new CancelFetchBitmapContract(this.pendingFetchContract.getContractKey());
            Intent intent = contract.toIntent(this.context);
            this.context.startService(intent);

            // clean
            this.pendingFetchContract = null;
        }
    }

    private void waitForResult(boolean register) {
        if(register) {
            IntentFilter intentFilter = new IntentFilter(BitmapFetcherService.BROADCAST_NAME);
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
        } else {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Every registered loader receives every result broadcast. Only the one whose pending key
     * equals the broadcast's command key acts on it; the rest ignore it.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String commandKey = intent.getStringExtra(ImageServiceContract.EXTRA_COMMAND_KEY);

            // Always treat it in priority to avoid leaks
            if(pendingFetchContract != null && pendingFetchContract.getContractKey().equals(commandKey)) {
                // get result
                Bundle resultBundle = intent.getBundleExtra(BitmapFetcherService.BROADCAST_EXTRA_RESULT_BUNDLE);
                Boolean resultSuccess = resultBundle.getBoolean(BitmapFetcherService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS);
                Bitmap resultBitmap = (Bitmap)resultBundle.getParcelable(BitmapFetcherService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA);
                Exception resultError = (Exception)resultBundle.get(BitmapFetcherService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR);

                if(resultSuccess) {
                    // Save the bitmap!
                    if(memoryCache.canPut(resultBitmap)) {
                        memoryCache.put(commandKey, resultBitmap);
                    }
                    if(listener != null) {
                        listener.didEndToLoadBitmap(resultBitmap, false);
                    }
                } else {
                    Log.e(this.getClass().getName(), "Cannot remote load bitmap: " + resultError);
                    if(listener != null) {
                        listener.didFailToLoadBitmap(resultError);
                    }
                }

                // Unregister automatically
                waitForResult(false);
                pendingFetchContract = null;
            }
        }
    };

    /**
     * Static, so that the shared cache does not hold the loader that created it.
     */
    static class ImageLruCache extends LruCache<String, Bitmap> {
        /**
         * maxSize is in kilobytes, because sizeOf reports each bitmap in kilobytes.
         */
        public ImageLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in kilobytes rather than number of items.
            return getSizeInBytes(bitmap) / 1024;
        }

        @SuppressLint("NewApi")
        private int getSizeInBytes(Bitmap bitmap) {
            // getByteCount exists from API 12 onward. Older devices compute the same size as row
            // bytes times height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return bitmap.getByteCount();
            } else {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        }

        public boolean canPut(Bitmap bitmap) {
            // sizeOf ignores the key, so passing null here is fine.
            return sizeOf(null, bitmap) <= this.maxSize();
        }
    }

    public String stats() {
        // With 3 hits and 1 miss, requests is 4 and the text reports 75.00 %. With no requests,
        // the ratio stays 0.
        final Integer requests = cacheHit + cacheMiss;
        float hitratio = 0f;
        if(requests > 0) {
            hitratio = (float)cacheHit / (float)requests;
        }
        return String.format(Locale.ENGLISH, "RemoteImageLoader: %d cache requests, %.2f %% cache hit ratio", requests, 100.f*hitratio);
    }
}
