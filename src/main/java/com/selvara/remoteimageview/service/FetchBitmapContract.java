package com.selvara.remoteimageview.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.selvara.remoteimageview.service.common.ImageServiceContract;

import java.net.URL;

/**
 * Contract for fetching a bitmap from a {@link URL}
 */
public class FetchBitmapContract extends ImageServiceContract {

    /**
     * Action string constant, to be used internally to know the action to be performed by the {@link BitmapFetcherService} provider.
     */
    public static final String ACTION = "FetchBitmapContract.ACTION";

	private static final String PARAM_URL = "FetchBitmapContract.PARAM_URL";

	private URL url = null;
	
	/**
	 * Construct from intent received by {@link BitmapFetcherService}
	 * 
	 * @param intent intent received by the service
	 */
    public FetchBitmapContract(Intent intent) {
        super();

        // If the intent has no params bundle, url stays null and isValid returns false.
        configureWithIntent(intent);
    }

    /**
     * Construct from url
     * 
     * @param url URL of the data
     */
    public FetchBitmapContract(URL url) {
        super();

        this.url = url;
    }

	@Override
	protected String getActionIdentifier() {
		return ACTION;
	}

	@Override
	protected final Class<? extends Service> getProvider() {
	    return BitmapFetcherService.class;
	}

	@Override
	protected final Bundle newBundleParams() {
		Bundle params = new Bundle(1);

		// The URL hash forms part of the contract key. Two requests for equal URLs therefore share
		// a key, and the later one cancels the earlier if it is still pending.
		params.putSerializable(PARAM_URL, url);

		return params;
	}

	@Override
	protected final void parseBundleParams(Bundle paramsBundle) {
	    // The cast matches the putSerializable above.
	    url = (URL) paramsBundle.getSerializable(PARAM_URL);
	}

	@Override
	public final boolean isValid() {
		return url != null;
	}

    /**
     * Get URL associated with this contract
     * 
     * @return may be null if this contract is not valid
     */
	public final URL getUrl() {
		return url;
	}
}
