package com.selvara.csoec.service.contract;

import android.app.Service;
import android.content.Intent;

import com.selvara.csoec.service.CsoecService;
import com.selvara.rest.service.contracts.SimpleReadServiceContract;

/**
 * Contract to read a News
 */
public class ReadNewsContract extends SimpleReadServiceContract {
    /** This is the contract ACTION ID */
    public static final String ACTION = "ReadNewsContract.ACTION";

    /**
     * Public constructor
     * @param idToRead UUID to read
     */
    public ReadNewsContract(String idToRead) {
        super(idToRead);
    }

    /**
     * Public constructor
     * @param intent Intent to convert as contract
     */
    public ReadNewsContract(Intent intent) {
        // Rebuilds the contract from an intent. Builders call isValid() before reading its
        // identifier.
        super(intent);
    }

    @Override
    protected Class<? extends Service> getProvider() {
        // Intents built from this contract are sent to CsoecService.
        return CsoecService.class;
    }

    @Override
    protected String getActionIdentifier() {
        // This identifier tells this contract's intents apart from the other read contracts sent
        // to the same service.
        return ACTION;
    }
}
