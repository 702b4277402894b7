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
        // A null intent is only logged and ignored. Under START_STICKY it is what a restart after
        // the process was killed delivers.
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
                    // stopSelf(startId) stops the service only if startId is the latest start. A
                    // thread that finishes early therefore doesn't stop the service while newer
                    // intents are still arriving.
                    ConcurrentIntentService.this.stopSelf(startId);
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
