package com.selvara.csoec.service.requestbuilder;

import android.content.Intent;

import com.selvara.csoec.service.contract.ReadAlertContract;
import com.selvara.environment.Environment;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.rest.service.requestbuilders.BasicRequestBuilder;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.client.methods.HttpGet;

/**
 * This building is used to build the request to fetch an alert
 */
public class ReadAlertRequestBuilder extends BasicRequestBuilder {
    @Override
    public final ResourceRequest build(Intent intent) {
        // Decode the intent
        ReadAlertContract readAlertContract = new ReadAlertContract(intent);
        // An invalid intent is rejected before its identifier is read.
        if (!readAlertContract.isValid())
            throw new IllegalArgumentException("Invalid read alert params");

        // This is our entire hostname
        String hostName = Environment.getInstance().valueForProperty("csoec.hostname");
        // A null hostname property throws NullPointerException here. The slash check makes "base"
        // and "base/" give the same prefix.
        StringBuilder alertString = new StringBuilder(hostName);

        // We have to add the end of slash if missing
        if (!alertString.toString().endsWith("/"))
            alertString.append("/");

        // Action
        alertString.append("alertes/");
        // The identifier is appended unencoded: "base" and "42" give "base/alertes/42".
        alertString.append(readAlertContract.getObjectToReadIdentifier());

        URL url = null;
        try {
            // build() declares no checked exceptions, so a malformed URL is rethrown unchecked.
            url = new URL(alertString.toString());
        }catch (MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }
        HttpGet requestBuild = new HttpGet(url.toString());
        return new ResourceRequest(requestBuild);
    }
}
