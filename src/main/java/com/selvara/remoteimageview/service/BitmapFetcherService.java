package com.selvara.remoteimageview.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selvara.httpfetcher.HttpFetcher;
import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.logutils.Log;
import com.selvara.remoteimageview.service.common.CancelableFetcherConcurrentIntentService;
import com.selvara.remoteimageview.service.common.ImageServiceContract;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * A bitmap service which fetches bitmap resources
 * according to the specified contract: <br/>
 * <b>{@link FetchBitmapContract}</b>
 * 
 */
public class BitmapFetcherService extends CancelableFetcherConcurrentIntentService {

    /**
     * Broadcast name sent by this service.
     */
    public static final String BROADCAST_NAME = "BitmapFetcherService.BROADCAST_NAME";

    /**
     * Broadcast intent with the result data asked for by a {@link FetchBitmapContract}.
     * The data will be stored into this bundle with the key {@link #BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA}. <br/>
     * This bundle will contain also the success/error value, informations can be found with the following keys: <br/>
     * {@link #BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS}<br/>
     * {@link #BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR}
     */
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE = "broadcast.extra.result.bundle";

    /**
     * Bundle key used to store boolean success value into the bundle.
     */
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS = "broadcast.extra.result.bundle.key.success";

    /**
     * Bundle key used to store Bitmap fetched into the bundle.
     */
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA = "broadcast.extra.result.bundle.key.data";

    /**
     * Bundle key used to store Exception fetched into the bundle.
     */
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR = "broadcast.extra.result.bundle.key.error";

    /**
     * Valid bitmaps asset mime types: 
     * <ul>
     * <li>"image/x-ms-bmp"</li>
     * <li>"image/jpeg"</li>
     * <li>"image/x-xpixmap"</li>
     * <li>"image/ief"</li>
     * <li>"image/x-portable-bitmap"</li>
     * <li>"image/tiff"</li>
     * <li>"image/gif"</li>
     * <li>"image/x-portable-pixmap"</li>
     * <li>"image/x-xbitmap"</li>
     * <li>"image/x-rgb"</li>
     * <li>"image/x-portable-graymap"</li>
     * <li>"image/png"</li>
     * <li>"image/x-portable-anymap"</li>
     * </ul>
     */
    private static final Set<String> BITMAP_MIME_TYPES = new HashSet<String>();
    
    /**
     * Valid bitmap asset extensions: 
     * <ul>
     * <li>"bmp"</li>
     * <li>"jpe"</li>
     * <li>"jpg"</li>
     * <li>"jpeg"</li>
     * <li>"xpm"</li>
     * <li>"ief"</li>
     * <li>"pbm"</li>
     * <li>"tif"</li>
     * <li>"gif"</li>
     * <li>"ppm"</li>
     * <li>"xbm"</li>
     * <li>"tiff"</li>
     * <li>"rgb"</li>
     * <li>"pgm"</li>
     * <li>"png"</li>
     * <li>"pnm"</li>
     * </ul>
     */
    private static final Set<String> BITMAP_EXTENSIONS;
    
    static {
        // Lookups are exact and case-sensitive against the media type taken from the Content-Type
        // header.
        BITMAP_MIME_TYPES.add("image/x-ms-bmp");
        BITMAP_MIME_TYPES.add("image/jpeg");
        BITMAP_MIME_TYPES.add("image/x-xpixmap");
        BITMAP_MIME_TYPES.add("image/ief");
        BITMAP_MIME_TYPES.add("image/x-portable-bitmap");
        BITMAP_MIME_TYPES.add("image/tiff");
        BITMAP_MIME_TYPES.add("image/gif");
        BITMAP_MIME_TYPES.add("image/x-portable-pixmap");
        BITMAP_MIME_TYPES.add("image/x-xbitmap");
        BITMAP_MIME_TYPES.add("image/x-rgb");
        BITMAP_MIME_TYPES.add("image/x-portable-graymap");
        BITMAP_MIME_TYPES.add("image/png");
        BITMAP_MIME_TYPES.add("image/x-portable-anymap");
        
        // Consulted only when the content type is absent or not listed above. It is matched
        // exactly against the text after the last dot of the URL file part, e.g. "/img/photo.png"
        // gives "png".
        BITMAP_EXTENSIONS = new HashSet<String>();
        BITMAP_EXTENSIONS.add("bmp");
        BITMAP_EXTENSIONS.add("jpe");
        BITMAP_EXTENSIONS.add("jpg");
        BITMAP_EXTENSIONS.add("jpeg");
        BITMAP_EXTENSIONS.add("xpm");
        BITMAP_EXTENSIONS.add("ief");
        BITMAP_EXTENSIONS.add("pbm");
        BITMAP_EXTENSIONS.add("tif");
        BITMAP_EXTENSIONS.add("gif");
        BITMAP_EXTENSIONS.add("ppm");
        BITMAP_EXTENSIONS.add("xbm");
        BITMAP_EXTENSIONS.add("tiff");
        BITMAP_EXTENSIONS.add("rgb");
        BITMAP_EXTENSIONS.add("pgm");
        BITMAP_EXTENSIONS.add("png");
        BITMAP_EXTENSIONS.add("pnm");
    }
    
    public BitmapFetcherService() {
        super("BitmapFetcherService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel commands are handled here instead of in the superclass. The superclass finds no
        // contract for them and only releases the start id, and cancelRequest must run on the
        // main thread, which this method is called on.
        if (intent != null && CancelFetchBitmapContract.ACTION.equals(intent.getAction())) {
            cancel(intent);
        }
        // A cancel has no background work, so the superclass releases its start id once no fetch
        // is pending.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected ImageServiceContract getContractForIntent(Intent intent) {
        // Only fetch intents yield a contract. Null makes the base class stop that start id
        // without starting a task.
        return (intent != null && FetchBitmapContract.ACTION.equals(intent.getAction())) ? new FetchBitmapContract(intent) : null;
    }

    /**
     * Runs on a pool thread. It throws before any network work if the contract is not a valid
     * FetchBitmapContract; otherwise it sends exactly one result broadcast.
     */
    @Override
    protected void onHandleIntent(final Intent intent, final HttpFetcher fetcher, final ImageServiceContract contractToHandle) {
        // check contract validity
        if (!(contractToHandle instanceof FetchBitmapContract)) {
            throw new IllegalArgumentException("Invalid contract to handle");
        }

        FetchBitmapContract contract = (FetchBitmapContract) contractToHandle;

        if (!contract.isValid()) {
            throw new IllegalArgumentException("Invalid fetch bitmap params");
        }

        Bitmap result = null;
        Exception error = null;

        try {
            HttpGet requestGet = new HttpGet(contract.getUrl().toString());
            HttpResponse response = fetcher.sendRequest(requestGet);

            // Check bitmaps mimetypes/extensions
            String contentType = null;
            // Parameters after the first ";" are dropped, so "image/jpeg; charset=x" is checked as
            // "image/jpeg".
            Header httpContentTypeHeader = response.getEntity().getContentType();
            
            if (httpContentTypeHeader != null) {
                String [] mimeValues = httpContentTypeHeader.getValue().split(";", 2);
                
                if (mimeValues != null) {
                    contentType = mimeValues[0];
                }
            }
            
            boolean validContentType, validExtension;

            validContentType = contentType != null && BITMAP_MIME_TYPES.contains(contentType);
            
            // The URL extension is a fallback, so an image served with an unlisted type from
            // ".../a.jpg" is still decoded.
            if (!validContentType) {
                String ext = null;
                int lastSepPos = contract.getUrl().getPath().lastIndexOf('.');
                
                if (lastSepPos >= 0) {
                    ext = contract.getUrl().getPath().substring(lastSepPos + 1);
                }

                validExtension = ext != null && BITMAP_EXTENSIONS.contains(ext);
                
                if (!validExtension) {
                    final String msg = String.format(Locale.ENGLISH, "cannot parse data, content type(%s)/extension(%s) are not valid image ones", contentType, ext);
                    
                    Log.e(getClass().getName(), msg);
                    
                    error = new InvalidObjectException(msg);
                }
            } else {
                // Assigned only so the variable is definitely assigned for the check below. The
                // header match alone allows decoding.
                validExtension = true;
            }
            
            // bitmapFactory is able to parse the data 
            if (validContentType || validExtension) { 
                try {
                    // decodeStream returns null for data it cannot decode, which leaves both
                    // result and error null.
                    result = BitmapFactory.decodeStream(response.getEntity().getContent());
                } catch (IOException e) {
                    Log.e(getClass().getName(), "cannot parse image data: " + e.getLocalizedMessage());
                    
                    error = e;
                }
            }
        } catch (HttpFetcherException e) {
            Log.e(getClass().getName(), "cannot fetch image: " + e.getLocalizedMessage());

            error = e;
        }

        // broadcast result
        Intent intentToBroadcast = new Intent(BitmapFetcherService.BROADCAST_NAME);
        
        // Copying the request extras, including EXTRA_COMMAND_KEY, lets receivers match this
        // broadcast to the request that caused it.
        intentToBroadcast.putExtras(intent.getExtras());
        
        Bundle bundle = new Bundle();
        
        // Success depends on the bitmap alone. A rejected type gives data null and an error, and
        // an undecodable body gives both null.
        bundle.putBoolean(BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS, result != null);
        bundle.putParcelable(BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA, result);
        bundle.putSerializable(BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR, error);
        
        intentToBroadcast.putExtra(BROADCAST_EXTRA_RESULT_BUNDLE, bundle);
        
        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentToBroadcast);
    }

    /**
     * A cancel without a key throws here, out of onStartCommand on the main thread.
     */
    private void cancel(Intent intent) {
        CancelFetchBitmapContract contract = new CancelFetchBitmapContract(intent);
        
        if (!contract.isValid()) {
            throw new IllegalArgumentException("Invalid cancel fetch bitmap params");
        }
        
        cancelRequest(contract.getContractKeyToCancel());
    }
}
