/*
 * Sends the HTTP request held in a ResourceRequest through the shared client from
 * HttpFetcherFactory and wraps the response body as FetchedData. Response headers become the
 * metadata map. The content type is taken from the entity's Content-Type without its parameters.
 * Client errors are rethrown with the response body as their message, and other failures are
 * wrapped as they are.
 */
package com.selvara.resourceprocessor.fetcher.worker;

import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.httpfetcher.HttpFetcherFactory;
import com.selvara.logutils.Log;
import com.selvara.resourceprocessor.fetcher.FetchedData;
import com.selvara.resourceprocessor.fetcher.FetcherStageException;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpFetcher
        extends BasicStageWorker {

    @Override
    public Object process(Object input, Map<String, Object> extras) throws PipelineException {

        // The request must carry an HttpRequest that is also an HttpUriRequest, for the cast
        // below, so a ResourceRequest built from a bare URI cannot be sent.
        ResourceRequest urlRequest = (ResourceRequest) input;
        com.selvara.httpfetcher.HttpFetcher httpFetcher = HttpFetcherFactory.getInstance().getHttpFetcher();

        try {
            Log.v(getClass().getName(), urlRequest.getHttpRequest().getRequestLine().getUri());
            HttpResponse response = httpFetcher.sendRequest((HttpUriRequest) urlRequest.getHttpRequest());
            // A response without a body, such as a 204, leaves nothing for the next stages.
            if (response.getEntity() == null) {
                throw new FetcherStageException("no content in the response to " + urlRequest.getHttpRequest().getRequestLine().getUri());
            }

            Map<String, String> metadata = null;
            if (response.getAllHeaders() != null) {
                metadata = new HashMap<String, String>(response.getAllHeaders().length);
                // Keys are header names as received, and a repeated header such as Set-Cookie
                // keeps only its last value.
                for (Header header : response.getAllHeaders()) {
                    metadata.put(header.getName(), header.getValue());
                }
            }

            // This value is used when the entity has no Content-Type header.
            String contentType = "text/plain";

            Header contentTypeHeader = response.getEntity().getContentType();
            if (contentTypeHeader != null) {
                // For example, "text/html; charset=UTF-8" becomes "text/html". The charset is
                // dropped, and the raw value stays in the metadata.
                String[] components = contentTypeHeader.getValue().split(";");
                if (components != null && components.length > 0) {
                    contentType = components[0];
                }
            }
            return new FetchedData(
                    new BufferedInputStream(response.getEntity().getContent()),
                    metadata,
                    contentType,
                    urlRequest
            );
        } catch (HttpFetcherException e) {
            // On a 4xx error, the response body becomes the exception message
            if (e != null && e.getHttpStatusCode() != null && e.getHttpStatusCode() / 100 == 4) {
                // A 404 gives 404 / 100 = 4 and takes this branch, while a 500 gives 5 and is
                // wrapped without its body.
                StringBuilder sb = new StringBuilder();
                try {
                    // Lines are appended without separators, so a multi-line body becomes one
                    // joined message.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(e.getResponse().getEntity().getContent()), 65728);
                    String line = null;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e1) {
                    // If the body cannot be read, the original HttpFetcherException is wrapped
                    // without a message.
                    throw new FetcherStageException(e);
                } catch (Exception e1) {
                    throw new FetcherStageException(e);
                }
                throw new FetcherStageException(sb.toString(), e);
            } else {
                throw new FetcherStageException(e);
            }
        } catch (IllegalStateException e) {
            // IllegalStateException and IOException, such as when the entity content cannot be
            // opened, are wrapped so that callers only see PipelineException.
            throw new FetcherStageException(e);
        } catch (IOException e) {
            throw new FetcherStageException(e);
        }
    }

}
