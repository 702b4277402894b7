/*
 * Runs REST requests off the calling thread and broadcasts each outcome inside the app. On
 * creation it registers one request builder per contract action in a "REST_DATA" processor
 * factory. For each intent it picks the processor whose factory accepts the intent and runs it
 * against a fresh ManagedObjectContext. The request's extras are then copied, together with a
 * result bundle holding success, data and error, into a local broadcast named BROADCAST_NAME. Any
 * pipeline the processor asks for by name comes from newPipeline, which registers the alert and
 * news mappers.
 */
package com.selvara.csoec.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.selvara.csoec.service.contract.ListAlertContract;
import com.selvara.csoec.service.contract.ListNewsContract;
import com.selvara.csoec.service.contract.ReadAlertContract;
import com.selvara.csoec.service.contract.ReadNewsContract;
import com.selvara.csoec.service.requestbuilder.ListAlertRequestBuilder;
import com.selvara.csoec.service.requestbuilder.ListNewsRequestBuilder;
import com.selvara.csoec.service.requestbuilder.ReadAlertRequestBuilder;
import com.selvara.csoec.service.requestbuilder.ReadNewsRequestBuilder;
import com.selvara.csoec.service.worker.AlertMapper;
import com.selvara.csoec.service.worker.NewsMapper;
import com.selvara.httpfetcher.HttpFetcherFactory;
import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.resourceprocessor.pipeline.DefaultPipeline;
import com.selvara.resourceprocessor.pipeline.Pipeline;
import com.selvara.resourceprocessor.pipeline.stage.Stage;
import com.selvara.rest.pipeline.RestPipeline;
import com.selvara.rest.service.ConcurrentIntentService;
import com.selvara.rest.service.ResourceService;
import com.selvara.rest.service.processor.ResourceServiceProcessor;
import com.selvara.rest.service.processor.ResourceServiceProcessorFactory;
import com.selvara.rest.service.processor.ServiceProcessor;
import com.selvara.rest.service.processor.ServiceProcessorFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CsoecService extends ConcurrentIntentService implements ResourceService {

    /**
     * The broadcast action and bundle keys below are the contract CsoecServiceHelper reads when it
     * matches a result to its requests.
     */
    public static final String BROADCAST_NAME = "CsoecService.BROADCAST_NAME";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE = "broadcast.extra.result.bundle";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA = "broadcast.extra.result.bundle.key.data";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS = "broadcast.extra.result.bundle.key.success";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR = "broadcast.extra.result.bundle.key.error";

    /**
     * Static, so every instance shares it; it is rebuilt from scratch on each onCreate.
     */
    private static List<ServiceProcessorFactory> processorFactories = null;

    private static final boolean ENABLE_HTTP_LOGGER = false;

    public CsoecService() {
        super(CsoecService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Factories must be registered before any intent is handled, because getProcessorForIntent
        // iterates this list.
        initProcessorFactories();
        configureHttpFetcherFactory();
    }

    private void initProcessorFactories() {
        CsoecService.processorFactories = new ArrayList<ServiceProcessorFactory>();

        ResourceServiceProcessorFactory restFactory = new ResourceServiceProcessorFactory(
                "REST_DATA");
        restFactory.register(new ReadAlertRequestBuilder(), ReadAlertContract.ACTION);
        restFactory.register(new ListAlertRequestBuilder(), ListAlertContract.ACTION);
        restFactory.register(new ReadNewsRequestBuilder(), ReadNewsContract.ACTION);
        restFactory.register(new ListNewsRequestBuilder(), ListNewsContract.ACTION);
        processorFactories.add(restFactory);
    }

    @Override
    public Pipeline newPipeline(String pipelineName) {
        Pipeline pipeline = null;
        // Returns null for any other name.
        if ("REST_DATA".equals(pipelineName)) {
            pipeline = new RestPipeline();
            Stage mapperStage = pipeline.getStage(DefaultPipeline.MAPPER_TAG);
            // Mappers are keyed by resource name; the mapper stage picks AlertMapper for
            // "csoec.alertes" payloads.
            mapperStage.register(new AlertMapper(), "csoec.alertes");
            // NewsMapper is registered under two keys, so payloads tagged with either spelling
            // reach the same mapper.
            mapperStage.register(new NewsMapper(), "cseoc.actualites", "csoec.actualites");
        }
        // return the result
        return pipeline;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(this.getClass().getName(), ">> onHandleIntent: " + intent.getAction());

        // With no matching factory the intent is rejected with an exception, so nothing is
        // broadcast for it.
        ServiceProcessor processor = getProcessorForIntent(intent);
        if (processor == null) {
            Log.v(this.getClass().getName(), ">> no factory registered for this intent " + intent);
            throw new IllegalArgumentException("Unhandled intent received: " + intent);
        }

        // the following code block is mandatory to use ManagedObjectContext
        // ---------------------------------------------------------------------------------------
        DataModel dataModel = DataModelManager.getInstance()
                .getDataModel("csoec",
                        this.getApplicationContext());
        // A new context per intent; it is destroyed only after the broadcast has been sent.
        ManagedObjectContext moc = new ManagedObjectContext(this, dataModel);
        // Resource processors need the context to store mapped objects; other processors run
        // without it.
        if (processor instanceof ResourceServiceProcessor) {
            ((ResourceServiceProcessor) processor).process(moc);
        } else {
            processor.process();
        }
        // ---------------------------------------------------------------------------------------

        Intent intentToBroadcast = new Intent(BROADCAST_NAME);
        // it is important to replicate all intent extras.
        intentToBroadcast.putExtras(intent.getExtras());

        // The copied extras carry the command key that the helper uses to find the waiting
        // requests; the result bundle sits beside them under a single extra.
        Bundle bundle = new Bundle();
        bundle.putBoolean(BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS, processor.isSuccess());
        // A null result or error is left out of the bundle, so the receiver gets null for that
        // key.
        addComplexParamIntoBundle(bundle,
                BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA,
                processor.getLastResult());
        addComplexParamIntoBundle(bundle,
                BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR,
                processor.getLastError());

        intentToBroadcast.putExtra(BROADCAST_EXTRA_RESULT_BUNDLE, bundle);

        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentToBroadcast);

        // Don't forget to destroy your ManagedObjectContext
        moc.destroy();
    }

    /**
     * Parse all the registered {@link ServiceProcessorFactory} and check if any can handle the specified {@link Intent}
     * 
     * @param intent
     * @return a {@link ServiceProcessor} instance, or null if no processor could be found
     */
    public ServiceProcessor getProcessorForIntent(Intent intent) {
        ServiceProcessor processor = null;

        // The loop does not stop at a match, so when several factories accept an intent the last
        // one in the list supplies the processor.
        for (ServiceProcessorFactory factory : processorFactories) {
            if (factory.canHandle(intent)) {
                Log.v(this.getClass().getName(),
                        ">> found factory: " + factory.getClass().getName() + " for intent "
                                + intent.getAction());
                processor = factory.getProcessor(intent, this);
            }
        }

        return processor;
    }

    /**
     * Helper method to handle serializable/parcelable objects addition into a {@link Bundle}
     * 
     * @param bundle
     * @param paramName
     * @param paramValue
     * @throws IllegalArgumentException if the param can't either be serialized or parcelized
     */
    private final void addComplexParamIntoBundle(Bundle bundle, String paramName, Object paramValue) {
        // Serializable is checked first, so a value that is both Serializable and Parcelable is
        // stored as Serializable.
        if (paramValue instanceof Serializable) {
            bundle.putSerializable(paramName, (Serializable) paramValue);
        } else if (paramValue instanceof Parcelable) {
            bundle.putParcelable(paramName, (Parcelable) paramValue);
        } else if (paramValue == null) {
            // nothing to do here
        } else {
            // Any other type aborts onHandleIntent before the broadcast is sent.
            throw new IllegalArgumentException("cannot serialize/parcelize param: " + paramName + " " + paramValue);
        }
    }

    /**
     * Configure {@link HttpFetcherFactory}
     */
    private void configureHttpFetcherFactory() {
        // Logging of HTTP traffic is set once per service creation from the compile-time flag, and
        // here it is off.
        HttpFetcherFactory.getInstance().setEnableLogger(ENABLE_HTTP_LOGGER);
    }
}
