package com.selvara.csoec.service.contract;

import android.app.Service;
import android.content.Intent;

import com.selvara.csoec.service.CsoecService;
import com.selvara.rest.service.contracts.SimpleEmptyServiceContract;

/**
 * Contract to make a GET on alert list
 */
public class ListAlertContract extends SimpleEmptyServiceContract {
    /** This is the contract ACTION ID */
    public static final String ACTION = "ListAlertContract.ACTION";

    /**
     * Public constructor
     */
    public ListAlertContract() {
        super();
    }

    /**
     * Public constructor
     * @param intent Intent to convert as contract
     */
    public ListAlertContract(Intent intent) {
        // Rebuilds the contract from an intent. Builders call isValid() before using it.
        super(intent);
    }

    @Override
    protected Class<? extends Service> getProvider() {
        // Intents built from this contract are sent to CsoecService.
        return CsoecService.class;
    }

    @Override
    protected String getActionIdentifier() {
        // This identifier tells this contract's intents apart from the other contracts sent to the
        // same service.
        return ACTION;
    }
}
