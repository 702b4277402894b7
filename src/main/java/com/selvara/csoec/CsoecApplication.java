/*
 * Application subclass whose onCreate passes the application context to CsoecEntryPoint, so
 * app-wide setup runs at each process start.
 */
package com.selvara.csoec;

import android.app.Application;

public class CsoecApplication extends Application {
    /**
     * @link android.app.Application#onCreate()
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        CsoecEntryPoint.getInstance().init(this.getApplicationContext());
    }
}
