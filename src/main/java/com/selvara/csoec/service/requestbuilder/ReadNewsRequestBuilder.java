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
 * This building is used to build the request to fetch a News
 */
public class ReadNewsRequestBuilder extends BasicRequestBuilder {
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
        StringBuilder newsString = new StringBuilder(hostName);

        // We have to add the end of slash if missing
        if (!newsString.toString().endsWith("/"))
            newsString.append("/");

        // Action
        newsString.append("actualites/");
        // The identifier is appended unencoded: "base" and "42" give "base/actualites/42".
        newsString.append(readAlertContract.getObjectToReadIdentifier());

        URL url = null;
        try {
            // build() declares no checked exceptions, so a malformed URL is rethrown unchecked.
            url = new URL(newsString.toString());
        }catch (MalformedURLException e) {
            throw new RuntimeException(e.getLocalizedMessage());
        }
        HttpGet requestBuild = new HttpGet(url.toString());
        return new ResourceRequest(requestBuild);
    }
}
