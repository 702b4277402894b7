package com.selvara.remoteimageview.service.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

/**
 * Contracts are here to provide parameters to services <br/>
 * Classes which extends {@link ServiceContract} will be able to create {@link Intent} intances
 * to be used internally by services. <br/>
 * For a specific service, each subclasses will represent a specific call. <br/>
 * Using a {@link ServiceContract}, a call to a service can warranty the presence
 * of required parameters.
 */
abstract class ServiceContract {

    /**
     * This extra value represents the command hash code key created by the {@link ServiceContract} subclass which created the {@link Intent}.
     */
    public static final String EXTRA_COMMAND_KEY = "ServiceContract.EXTRA_COMMAND_HASH_CODE";

    /**
     * This extra value represents the parameters bundle to configure the {@link ServiceContract} subclass
     * instance when it receive the {@link Intent} object.
     */
    public static final String EXTRA_PARAMS_BUNDLE = "ServiceContract.EXTRA_PARAM_BUNDLE";

    /**
     * Built once on first use and never rebuilt. Fields must be set before the first
     * getContractKey or toIntent call, or those calls will not reflect them.
     */
    private Bundle bundleParams = null;

    /**
     * Class constructor
     */
    public ServiceContract() {
        super();
    }

    /**
     * This will configure current contract with service extras defined by a given {@link Intent} received from a service.
     * 
     * @param intent received by the service
     */
    public final void configureWithIntent(Intent intent) {
        Bundle bundle = null;

        // An intent without extras or without a params bundle leaves the fields at their defaults,
        // and isValid then decides.
        if (intent.getExtras() != null) {
            bundle = intent.getExtras().getBundle(EXTRA_PARAMS_BUNDLE);
        }

        if (bundle != null) {
            parseBundleParams(bundle);
        }
    }

    /**
     * This methods will be used for validating this contract, if it returns <b>FALSE</b>, this contract will be considered as invalid.
     * 
     * @return true is this contract is correctly configured
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Get the identifier which represents the running action (or command) identifier. <br/>
     * It is used as the action of the {@link Intent} created by this contract.
     * 
     * @return String identifier
     */
    protected abstract String getActionIdentifier();

    /**
     * Get the {@link Service} subclass which will handle this contract.
     * 
     * @return class of the provider
     */
    protected abstract Class<? extends Service> getProvider();

    /**
     * Create a new {@link Bundle} instance which will contain parameters to be put inside the {@link Intent} configured by the {@link ServiceContract} subclass.
     * 
     * @return new instance of the bundle parameter
     */
    protected abstract Bundle newBundleParams();

    /**
     * Extract parameters from the given {@link Bundle} parameter.
     * 
     * @param paramsBundle bundle to extract from
     */
    protected abstract void parseBundleParams(Bundle paramsBundle);

    /**
     * Key built from the hash codes of the action identifier and of the bundle parameters.
     * 
     * @return hash representation of the current contract
     */
    public String getContractKey() {
        // The service side rebuilds the contract from the intent and recomputes this key, so it
        // matches the sender's key only when parsed params hash the same. Example: an action hash
        // of 123 with one entry of key hash 45 and value hash 67 gives "123-4567". A null value
        // adds only its key hash.
        Bundle params = getBundleParams();

        if (params != null) {
            // The capacity estimate allows roughly two int hash strings per entry.
            StringBuilder builder = new StringBuilder(params.keySet().size() * 20);

            for (String key : params.keySet()) {
                builder.append(key.hashCode());

                Object value = params.get(key);

                if (value != null) {
                    builder.append(value.hashCode());
                }
            }

            return String.format(Locale.ENGLISH, "%d-%s", getActionIdentifier().hashCode(), builder);
        } else {
            return String.valueOf(getActionIdentifier().hashCode());
        }
    }

    /**
     * Create a {@link Intent} instance from the current contract.
     * 
     * @param context {@link Context} from
     * @return new Intent able to invoke service associated to the subclass
     */
    public Intent toIntent(Context context) {
        // Intents are made only from valid contracts, and an invalid one throws.
        if (isValid()) {
            Intent intent = new Intent(context, getProvider());

            // Primary
            intent.setAction(getActionIdentifier());

            // extra
            intent.putExtra(ServiceContract.EXTRA_COMMAND_KEY, getContractKey());

            // The same cached bundle feeds both the key above and the extras.
            Bundle params = getBundleParams();
            if (params != null) {
                intent.putExtra(ServiceContract.EXTRA_PARAMS_BUNDLE, params);
            }

            return intent;
        } else {
            throw new RuntimeException("cannot create intent from an invalid contract. ");
        }
    }

    private final Bundle getBundleParams() {
        // lazy creation
        if (bundleParams == null) {
            bundleParams = newBundleParams();
        }

        return bundleParams;
    }
}
