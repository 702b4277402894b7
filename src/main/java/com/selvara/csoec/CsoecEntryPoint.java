/*
 * Process-wide singleton that keeps the application context and sets up logging, image loading,
 * news push, environment properties and the service helper in a fixed order.
 * CsoecApplication.onCreate calls init, and getContext returns null until init has run.
 */
package com.selvara.csoec;

import android.content.Context;

import com.selvara.csoec.common.CsoecEnvironment;
import com.selvara.csoec.news.CsoecNewsPushHandler;
import com.selvara.csoec.service.CsoecServiceHelper;
import com.selvara.environment.Environment;
import com.selvara.logutils.Log;
import com.selvara.newskit.NewsKitEntryPoint;
import com.selvara.newskit.remote.NewsClient;
import com.selvara.remoteimageloader.ImageLoader;

/**
 * Singleton pattern
 */
public class CsoecEntryPoint {
    private static final String NEWSKIT_BUNDLE_ID = "com.selvara.csoec";
    private static final String NEWSKIT_PUSH_PROJECT_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Null until init runs. CsoecApplication passes the application context here, not an activity.
     */
    private Context context = null;

    private CsoecEntryPoint() {
    }

    /**
     * The holder class loads on the first getInstance call, so the instance is built lazily, and
     * JVM class initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final CsoecEntryPoint INSTANCE = new CsoecEntryPoint();
    }

    public static final CsoecEntryPoint getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Initialisation du contexte de l'application
     *
     * @param ctx un context d'application application.
     */
    public final void init(Context ctx) {
        this.context = ctx;

        Log.initialize(ctx);
        ImageLoader.getInstance().init(ctx);

        // The push mode is set before NewsKit is initialised with the bundle ID, the push project
        // ID and a CsoecNewsPushHandler instance.
        NewsClient.pushMode = NewsClient.PushMode.GCM;
        NewsKitEntryPoint.getInstance().init(ctx, NEWSKIT_BUNDLE_ID, NEWSKIT_PUSH_PROJECT_ID, new CsoecNewsPushHandler());

        // Load the current running env
        Environment.getInstance().loadCurrentMode(ctx);
        // The per-mode properties are registered after the current mode is loaded, and the service
        // helper is set up last.
        CsoecEnvironment csoecEnvironment = new CsoecEnvironment();
        csoecEnvironment.init(ctx);

        // Initialize the service helper.
        CsoecServiceHelper.getInstance().init(ctx);
    }
}
