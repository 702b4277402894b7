package com.selvara.remoteimageview.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.selvara.remoteimageview.service.common.ImageServiceContract;

/**
 * Contract for cancelling a fetch bitmap request 
 */
public class CancelFetchBitmapContract extends ImageServiceContract {

    /**
     * Action string constant, to be used internally to know the action to be performed by the {@link BitmapFetcherService} provider.
     */
    public static final String ACTION = "CancelFetchBitmapContract.ACTION";

	/**
	 * Carries the contract key of the fetch to cancel, as produced by getContractKey.
	 */
	private static final String PARAM_CONTRACT_TO_CANCEL = "CancelFetchBitmapContract.PARAM_CONTRACT_TO_CANCEL_KEY";

	private String contractKeyToCancel = null;
	
	/**
	 * Construct from intent received by {@link BitmapFetcherService}
	 * 
	 * @param intent intent received by the service
	 */
    public CancelFetchBitmapContract(Intent intent) {
        super();

        // If the intent has no params bundle, the key stays null and isValid returns false.
        configureWithIntent(intent);
    }

    /**
     * Construct from key string
     * 
     * @param contractKeyToCancel contract Key to cancel
     */
    public CancelFetchBitmapContract(String contractKeyToCancel) {
        super();

        this.contractKeyToCancel = contractKeyToCancel;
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
		// This single entry is what getContractKey hashes, so cancels for the same target key
		// share a contract key.
		Bundle params = new Bundle(1);

        params.putString(PARAM_CONTRACT_TO_CANCEL, contractKeyToCancel);
		
		return params;
	}

	@Override
	protected final void parseBundleParams(Bundle paramsBundle) {
        contractKeyToCancel = paramsBundle.getString(PARAM_CONTRACT_TO_CANCEL);
	}

	@Override
	public final boolean isValid() {
		// BitmapFetcherService.cancel rejects a contract that fails this check.
		return contractKeyToCancel != null;
	}
	
    public String getContractKeyToCancel() {
        return contractKeyToCancel;
    }
}
