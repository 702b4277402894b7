/*
 * Stand-in for Android's part in a run under Robolectric, which only records started services:
 * it creates each started service of the app once, as Android does, hands it every intent started
 * for it, and lets the main looper run what the background threads post to it.
 */
package com.selvara.stubs;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;



import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<String, ServiceController<? extends Service>>();
    private static int startId = 0;

    private AndroidHost() {
    }

    /** Hands every intent started since the last call to its service; intents for other apps are dropped. */
    public static void runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                continue;
            }
            ServiceController<? extends Service> controller = SERVICES.get(component.getClassName());
            if (controller == null) {
                try {
                    Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
                    controller = Robolectric.buildService(serviceClass, intent).create();
                } catch (ClassNotFoundException e) {
                    continue;
                }
                SERVICES.put(component.getClassName(), controller);
            }
            // Start ids come from one counter shared by all services and never reset, while
            // Android numbers each service's starts on its own. A service that stopped itself also
            // keeps this instance, without onDestroy or a new onCreate, where Android would
            // destroy it and create a new one.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs services and the main looper until done says so, or the time-out passes; returns done's last answer. */
    public static boolean settle(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean() || System.currentTimeMillis() > end) {
                return done.getAsBoolean();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return done.getAsBoolean();
            }
        }
    }

    /** Runs services and the main looper for the given time. */
    public static void settle(long millis) {
        settle(() -> false, millis);
    }

    /** Forgets the services of a finished run; the next run creates them anew. */
    public static void reset() {
        SERVICES.clear();
    }
}
