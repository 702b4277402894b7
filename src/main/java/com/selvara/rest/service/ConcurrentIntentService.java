package com.selvara.rest.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.selvara.logutils.Log;

/**
 * Provides a simple parallelised service.
 */
public abstract class ConcurrentIntentService extends Service {
    
    /**
     * Inner HandlerThread used to process a single intent.
     */
    class ConcurrentIntentServiceThread extends HandlerThread {
        private Handler handler = null;

        public ConcurrentIntentServiceThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            super.run();
        }

        /**
         * getLooper() blocks until the thread has created its looper, so start() must be called
         * before this, or it waits forever.
         */
        public synchronized void waitUntilReady() {
            this.handler = new Handler(getLooper());
        }

        public Handler getHandler() {
            return handler;
        }
    }

    /**
     * Intents being handled and the latest start id, both guarded by this service.
     */
    private int runningIntents = 0;
    private int lastStartId = 0;

    /**
     * Constructor
     * @param name The name of the ConcurrentIntentService.
     */
    public ConcurrentIntentService(String name) {
    }
    
    /**
     * Useless since we don't provide any Binding.
     * @param intent The Intent which would define the Binding.
     * @return we never bind so we return null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On Service receives the Start command; we create a ConcurrentIntentServiceThread instance to process the Intent.
     * @param intent The intent containing the requirements of the service.
     * @param flags useless to us.
     * @param startId the id of the request.
     * @return the return value indicating what Service Android must do if an untimely termination of the
     * Service occurs.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        Log.v(getClass().getName(), ">> onStartCommand: " + startId);
        synchronized (this) {
            this.lastStartId = startId;
            if (intent != null) {
                this.runningIntents++;
            } else if (this.runningIntents == 0) {
                // A null intent, which a restart under START_STICKY after the process was killed
                // delivers, has nothing to handle; with nothing else running the service stops.
                stopSelf(startId);
            }
        }
        if ( intent != null ) {
            // Every start command gets its own thread, so intents are handled in parallel with no
            // cap on the number of threads.
            final ConcurrentIntentServiceThread thread = new ConcurrentIntentServiceThread("ConcurrentIntentServiceThread");
            thread.start();
            thread.waitUntilReady();
            thread.handler.post(new Runnable() {
                @Override
                public void run() {
                    onHandleIntent(intent);
                    // The service stops once no intent is left running, with the latest start id,
                    // so a start that arrived since and is not yet counted keeps it alive.
                    synchronized (ConcurrentIntentService.this) {
                        if (--runningIntents == 0) {
                            ConcurrentIntentService.this.stopSelf(lastStartId);
                        }
                    }
                    // Quitting the looper lets the thread end after its single task.
                    thread.quit();
                }
            });
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(getClass().getName(), ">> onDestroy");
        super.onDestroy();
    }
    
    /**
     * The method that will actually process the incoming requests of the Service.
     * @param intent The intent containing the requirements of the service.
     */
    protected abstract void onHandleIntent(Intent intent);


}
