package com.selvara.rest.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

/**
 * Base contract for the commands sent to a service.
 */
public abstract class ServiceContract {

	/**
	 * Extra field used to store the Bundle parameter.
	 */
    public static final String  EXTRA_PARAMS_BUNDLE     = "ServiceContract.EXTRA_PARAM_BUNDLE";

	/**
	 * Extra field used to store the command's key.
	 */
    public static final String  EXTRA_COMMAND_KEY       = "ServiceContract.EXTRA_COMMAND_HASH_CODE";

	// Parameters Bundle.
    private Bundle          bundleParams = null;

    /**
     * Configures the contract with the received intent.
     * @param intent The intent to set for this contract.
     */
    public final void configureWithIntent(Intent intent) {
        // Parameters are parsed only when the intent has extras holding a bundle under
        // EXTRA_PARAMS_BUNDLE. Otherwise the contract keeps its default state. The intent must not
        // be null.
        Bundle bundle = null;
        if ( intent.getExtras() != null ) {
            bundle = intent.getExtras().getBundle(EXTRA_PARAMS_BUNDLE);
        }
        if ( bundle != null ) {
            this.parseBundleParams(bundle);
        }
    }

    /**
     * Utility method to handle bundle creation.
     * @return The created bundle.
     */
    protected abstract Bundle newBundleParams();

    /**
     * Called only with a non-null bundle.
     */
    protected abstract void parseBundleParams(Bundle bundle);

    /**
     * Validates the internal state of the ServiceContract.
     * @return true if the ServiceContract is valid.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Utility method to perform lazy initialization of the bundle.
     * @return the initialized bundle created from newBundleParams.
     */
    private Bundle getBundleParams() {
        // A null result is not cached, so newBundleParams is called again on the next access.
        if (this.bundleParams == null ) {
            this.bundleParams = this.newBundleParams();
        }
        return this.bundleParams;
    }

    /**
     * Gets the auto-generated key for this contract. (Assuming the contract state doesn't change after).
     * @return The auto-generated key for this contract.
     */
    public String getContractKey() {
        Bundle params = this.getBundleParams();
        if ( params != null ) {
            // The capacity is only a size guess of 20 characters per parameter.
            StringBuilder paramsKey = new StringBuilder(params.keySet().size() * 20);
            // Hash codes of each key and its non-null value are appended with no separator, in
            // keySet order. For example, an action hash of 7 with parts "12" and "34" gives
            // "7-1234".
            for ( String key : params.keySet() ) {
                paramsKey.append(key.hashCode());
                Object value = params.get(key);
                if ( value != null ) {
                    paramsKey.append(value.hashCode());
                }
            }
            // Locale.ENGLISH keeps the digits plain ASCII.
            return String.format(Locale.ENGLISH, "%d-%s", this.getActionIdentifier().hashCode(), paramsKey);
        } else {
            return String.valueOf(this.getActionIdentifier().hashCode());
        }
    }

    /**
     * Creates an Intent based on the contract information.
     * @param context The context to which the intent must refer.
     * @return The built intent.
     */
    public Intent toIntent(Context context) {
        // Invalid contracts throw instead of producing an intent.
        if (!this.isValid()) {
            throw new RuntimeException("cannot create intent from an invalid contract. ");
        }

        Intent commandIntent = new Intent(context, this.getProvider());
        commandIntent.setAction(this.getActionIdentifier());
        // The key reflects the bundle at this moment. Later changes to the parameters are not
        // reflected in it.
        commandIntent.putExtra(EXTRA_COMMAND_KEY, this.getContractKey());
        Bundle params = this.getBundleParams();
        if ( params != null ) {
            commandIntent.putExtra(EXTRA_PARAMS_BUNDLE, params);
        }
        return commandIntent;
    }

    protected abstract Class<? extends Service> getProvider();
    protected abstract String getActionIdentifier();
    
}
