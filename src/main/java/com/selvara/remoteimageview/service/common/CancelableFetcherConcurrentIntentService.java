/*
 * Runs each intent that maps to a contract on its own AsyncTask with an HttpFetcher, tracking
 * pending tasks by contract key. onStartCommand asks the subclass for a contract, cancels any
 * pending task with the same key, then registers and starts a new task that calls the
 * three-argument onHandleIntent on a background thread. A finished task removes its key, and the
 * service stops with the latest start id once nothing is pending. cancelRequest lets subclasses
 * abort a task by key.
 */
package com.selvara.remoteimageview.service.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.selvara.httpfetcher.HttpFetcher;
import com.selvara.httpfetcher.HttpFetcherFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs each contract in its own task, tracked by contract key. pendingTasks and lastStartId are
 * touched only on the main thread, in onStartCommand, cancelRequest and onPostExecute.
 */
public abstract class CancelableFetcherConcurrentIntentService extends ConcurrentIntentService {

    class FetcherServiceTask extends AsyncTask<Intent, Integer, Void> {

        protected int requestStartId = -1;
        private HttpFetcher fetcher = null;
        private ServiceContract contract = null;

        public FetcherServiceTask(int requestStartId, HttpFetcher fetcher, ServiceContract contract) {
            super();

            this.requestStartId = requestStartId;
            this.fetcher = fetcher;
            this.contract = contract;
        }

        @Override
        protected final Void doInBackground(Intent... params) {
            // A task cancelled before it starts skips the handler entirely.
            if (!isCancelled()) {
                for (Intent intent : params) {
                    // getContractForIntent must return an ImageServiceContract, or this cast
                    // throws on the background thread.
                    onHandleIntent(intent, fetcher, (ImageServiceContract) contract);
                }

                return null;
            } else {
                return null;
            }
        }

        @Override
        protected final void onPostExecute(Void result) {
            if (contract != null) {
                // Runs on the main thread, so it cannot race with onStartCommand or cancelRequest
                // over pendingTasks.
                pendingTasks.remove(contract.getContractKey());
            }

            stopWhenIdle();
        }

        @Override
        protected void onCancelled(Void result) {
            // AsyncTask calls this instead of onPostExecute after cancel, so the fetcher's open
            // requests are aborted here.
            if (fetcher != null) {
                fetcher.cancelRequests(CancelableFetcherConcurrentIntentService.this, true);
            }
        }

    }

    private final Map<String, FetcherServiceTask> pendingTasks = new HashMap<String, FetcherServiceTask>();
    private int lastStartId = 0;

    public CancelableFetcherConcurrentIntentService(String name) {
        super(name);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // The one-argument form is routed to the three-argument one with no fetcher or contract.
        onHandleIntent(intent, null, null);
    }

    protected abstract void onHandleIntent(Intent intent, HttpFetcher fetcher, ImageServiceContract contract);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        ServiceContract contract = getContractForIntent(intent);
        if (contract != null) {
            // A repeated request replaces the earlier one: two starts with key k cancel and remove
            // the first task, then store the second under k.
            cancelRequest(contract.getContractKey());

            HttpFetcher fetcher = HttpFetcherFactory.getInstance().getHttpFetcher();

            FetcherServiceTask task = new FetcherServiceTask(startId, fetcher, contract);

            pendingTasks.put(contract.getContractKey(), task);

            executeTask(task, intent);
        } else {
            // With no contract there is nothing to run, so the start id is released once no task
            // is pending.
            stopWhenIdle();
        }

        return START_STICKY;
    }

    /**
     * The service stops with the latest start id once no task is pending, so an earlier download
     * still running keeps it alive.
     */
    private void stopWhenIdle() {
        if (pendingTasks.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    protected void cancelRequest(String contractKeyToCancel) throws IllegalThreadStateException {
        // pendingTasks is a plain HashMap shared with onStartCommand and onPostExecute, so callers
        // off the main thread are rejected.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalThreadStateException();
        }

        FetcherServiceTask task = pendingTasks.get(contractKeyToCancel);

        if (task != null) {
            task.cancel(true);
        }

        // The key is removed even when no task matched, which leaves the map unchanged.
        pendingTasks.remove(contractKeyToCancel);
    }

    protected abstract ServiceContract getContractForIntent(Intent intent);

}
