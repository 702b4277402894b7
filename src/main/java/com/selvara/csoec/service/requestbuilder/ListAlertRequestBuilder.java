package com.selvara.csoec.service.requestbuilder;

import android.content.Intent;

import com.selvara.csoec.service.contract.ListAlertContract;
import com.selvara.environment.Environment;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;

/**
 * This building is used to build the request to fetch alert list
 */
public class ListAlertRequestBuilder extends BasicRequestBuilder {
    @Override
    public final ResourceRequest build(Intent intent) {
        // Decode the intent
        ListAlertContract listAlertContract = new ListAlertContract(intent);
        // An intent that does not decode into a valid contract is rejected before any URL is
        // built.
        if (!listAlertContract.isValid())
            throw new IllegalArgumentException("Invalid List Alert params");

        // This is our entire hostname
        String hostName = Environment.getInstance().valueForProperty("csoec.hostname");
        // A null hostname property throws NullPointerException here. Both "base" and "base/" yield
        // "base/alertes".
        StringBuilder alertString = new StringBuilder(hostName);

        // We have to add the end of slash if missing
        if (!alertString.toString().endsWith("/"))
            alertString.append("/");

        // Action
        alertString.append("alertes");

        URL url = null;
        try {
            // build() declares no checked exceptions, so a malformed hostname is rethrown
            // unchecked.
            url = new URL(alertString.toString());
        }catch (MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }
        HttpGet requestBuild = new HttpGet(url.toString());
        return new ResourceRequest(requestBuild);
    }
}
