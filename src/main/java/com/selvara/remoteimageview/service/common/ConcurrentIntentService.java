package com.selvara.remoteimageview.service.common;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.selvara.logutils.Log;

/**
 * This service allow you to execute a list of {@link Intent} in parallel.
 */
abstract class ConcurrentIntentService extends Service {

    /**
     * Unlike IntentService, every start command gets its own task, so intents run in parallel.
     * stopSelf(startId) stops the service only when startId is the latest one received.
     */
    class ServiceTask extends AsyncTask<Intent, Integer, Void> {

        protected int requestStartId = -1;

        public ServiceTask(int requestStartId) {
            super();

            this.requestStartId = requestStartId;
        }

        @Override
        protected Void doInBackground(Intent... params) {
            Log.v(getClass().getName(), ">> doInBackground: " + requestStartId);
            for (Intent intent : params) {
                onHandleIntent(intent);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            stopSelf(requestStartId);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a restart under START_STICKY the intent may be null, and there is nothing to run
        // then.
        if (intent != null) {
            executeTask(new ServiceTask(startId), intent);
        }

        return START_STICKY;
    }

    /**
     * This will be executed to process {@link Intent} objects.
     * 
     * @param intent {@link Intent} to be processed
     */
    protected abstract void onHandleIntent(Intent intent);

    /**
     * Execute the task to be executed.
     * 
     * @param task {@link AsyncTask} to be executed
     * @param intent {@link Intent} params
     */
    protected void executeTask(final AsyncTask<Intent, Integer, Void> task, final Intent intent) {
        Runnable commandToExecute = new Runnable() {
            @Override
            @TargetApi(11)
            public final void run() {
                // Ok to start a background task, we must use a particular setting
                // to allow many simultaneous requests.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Intent[] { intent });
                } else {
                    // Before Honeycomb, execute already runs tasks on a pool.
                    task.execute(intent);
                }
            }
        };

        // From Jelly Bean on, the task starts on the calling thread. Earlier versions post it to
        // the main thread, where AsyncTask must be started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            commandToExecute.run();
        } else {
            new Handler(Looper.getMainLooper()).post(commandToExecute);
        }
    }

    public ConcurrentIntentService(String name) {
        super();
    }

}
