/*
 * Opens a file from the application's asset store for an "asset" URI and returns it as FetchedData
 * with no metadata. It takes the asset name from the last path segment of the URI and the MIME
 * type from FileFetcher's extension table. Missing or unreadable assets come out as
 * FetcherStageException. It needs a non-null Context, which is checked in the constructor.
 */
package com.selvara.resourceprocessor.fetcher.worker;

import android.content.Context;
import android.content.res.Resources;

import com.selvara.resourceprocessor.fetcher.FetchedData;
import com.selvara.resourceprocessor.fetcher.FetcherStageException;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.resourceprocessor.pipeline.stage.BasicStageWorker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

public class AssetFetcher 
extends BasicStageWorker {
	
	private Context context = null;
	public AssetFetcher(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context should not be null");
		}
		this.context = context;
	}
	
	@Override
	public Object process(Object input, Map<String,Object> extras)  throws PipelineException {
		// Expects a ResourceRequest, as BasicFetcherStage passes, and any other input fails the
		// cast.
		ResourceRequest urlRequest = (ResourceRequest)input;
		try {
			String filename = filenameFromUri(urlRequest.getUri());
			InputStream rawResource = context.getResources().getAssets().open(filename);
			return new FetchedData(
					rawResource,
					null,
					FileFetcher.mimeTypeForFilename(urlRequest.getUri().toString()),
					urlRequest
					);
		} catch (Resources.NotFoundException e) {
			throw new FetcherStageException(e);
		} catch (IOException e) {
			throw new FetcherStageException(e);
		}
	}

	private String filenameFromUri(URI uri) {
		String stringUrl = uri.toString();
		int slashIndex = stringUrl.lastIndexOf('/');

		// With no slash at all, for example "asset:logo.png", the whole string, scheme included,
		// is used as the name.
		if (slashIndex >= 0) {
			stringUrl = stringUrl.substring(slashIndex + 1);
		}
		return stringUrl;
	}
}
