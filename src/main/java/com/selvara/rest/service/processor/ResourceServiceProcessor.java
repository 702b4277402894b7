/*
 * Runs a resource request through a pipeline that the owning ResourceService provides by tag, and
 * stores the success flag, result or error in the inherited fields. The process overloads can put
 * a ManagedObjectContext into the extras under both the mapper and merger keys before execution.
 * If the result is a ManagedObject, or a list made only of them, it is replaced by the URIs; any
 * other result is kept as returned. Pipeline failures are logged and stored rather than thrown.
 */
package com.selvara.rest.service.processor;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;

import com.selvara.httpfetcher.HttpFetcherException;
import com.selvara.logutils.Log;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.models.ManagedObject;
import com.selvara.resourceprocessor.fetcher.ResourceRequest;
import com.selvara.resourceprocessor.pipeline.Pipeline;
import com.selvara.resourceprocessor.pipeline.PipelineException;
import com.selvara.rest.orm.mapper.worker.BaseORMMapper;
import com.selvara.rest.orm.merger.worker.ORMMerger;
import com.selvara.rest.service.ResourceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceServiceProcessor extends ServiceProcessor {
	
	private ResourceRequest request = null;
	private String pipelineTag = null;

	public ResourceServiceProcessor(Intent intent, ResourceRequest request, Service service, String pipelineTag) {
		super(intent, service);
		
		// The pipeline is later fetched by casting the service to ResourceService, so other
		// service types are rejected here.
		if (!(service instanceof ResourceService)) {
			throw new IllegalArgumentException("Rest processor must be associated with a rest service");
		}
		
		this.request = request;
		this.pipelineTag = pipelineTag;
	}
	
	public ResourceServiceProcessor(ResourceRequest request, Service service, String pipelineTag) {
		this(null, request, service, pipelineTag);
	}
	
	@Override
	public final void process() {
		process(null);
	}

	public void process(ManagedObjectContext moc) {
		this.process(moc, null);
	}
	
	public void process(ManagedObjectContext moc, Map<String, Object> extras) {
		// A new map is made so the context can still be added when no extras were passed.
		if (extras==null) extras = new HashMap<String, Object>();
		
		// The same context is used for both mapping and merging.
		if (moc!=null) {
			extras.put(BaseORMMapper.EXTRAS_PARSER_MOC, moc);
			extras.put(ORMMerger.EXTRAS_MERGER_MOC, moc);
		}
		
		this.doProcess(extras);
	}

	private void doProcess(Map<String, Object> extras) {
		// A null request throws instead of being stored as an error.
		if (this.request==null) {
			throw new IllegalArgumentException("Invalid request");
		}
		
		Pipeline pipeline = ((ResourceService)this.service).newPipeline(pipelineTag);
		
		try {
			this.lastResult = pipeline.execute(request, extras);
			
			if (this.lastResult instanceof List<?>) {
				// detect if the list contains ManagedObject, and return a list of URIs in this case
				List<?> listOfManagedObject = (List<?>) this.lastResult;
				List<Uri> listOfUri = new ArrayList<Uri>(listOfManagedObject.size());
				// The URI list replaces the result only if every element is a ManagedObject; an
				// empty list becomes an empty URI list, and a mixed list stays unchanged.
				boolean moAvailable = true;
				for (Object object : listOfManagedObject) {
					if (!(object instanceof ManagedObject)) {
						moAvailable = false;
						break;
					}
					ManagedObject mo = (ManagedObject)object;
					listOfUri.add(mo.getUri());
				}
				
				if (moAvailable) this.lastResult = listOfUri;
			} else if (this.lastResult instanceof ManagedObject) {
				ManagedObject mo = (ManagedObject)this.lastResult;
				this.lastResult = mo.getUri();
			}

			this.success = true;
		} catch (PipelineException e) {
			// The exception is kept as lastError; if its cause is an HttpFetcherException with a
			// status line, a second log entry adds that status.
			this.lastError = e;
			Log.e(this.getClass().getName(), "failed to perform rest action: " + e.getLocalizedMessage());
			if (e.getCause()!=null && e.getCause() instanceof HttpFetcherException) {
				HttpFetcherException httpFetcherException = (HttpFetcherException)e.getCause();
				if (httpFetcherException.getResponse()!=null && httpFetcherException.getResponse().getStatusLine()!= null) {
					Log.e(this.getClass().getName(), "failed to perform rest action: "+ e.getLocalizedMessage() + ", " + httpFetcherException.getResponse().getStatusLine().toString());
				}
			} else {
				Log.e(this.getClass().getName(), "failed to perform rest action: " + e.getLocalizedMessage());
			}
		}
	}

}
