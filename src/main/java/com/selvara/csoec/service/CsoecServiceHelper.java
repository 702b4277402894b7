/*
 * Posts requests to CsoecService and routes each broadcast result back to the callers that asked
 * for it. postRequest gives every request a random uid, marks it pending and groups it under its
 * contract key; only the first request for a key starts the service, and later ones wait on that
 * same call. When the result broadcast arrives, the receiver hands the result to each uid's
 * observer, turning content Uris into managed objects when a ManagedObjectContext was supplied. It
 * records failures for uids with no observer and clears the pending state. init must run first,
 * and the public methods must be called on the main thread because the shared maps and sets are
 * not synchronized.
 */
package com.selvara.csoec.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.selvara.csoec.service.contract.ListAlertContract;
import com.selvara.csoec.service.contract.ListNewsContract;
import com.selvara.csoec.service.contract.ReadAlertContract;
import com.selvara.csoec.service.contract.ReadNewsContract;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.rest.service.ServiceContract;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Use {@link CsoecServiceHelperFacade} to add your own custom logic
 */
public final class CsoecServiceHelper {

    /**
     * {@link ServiceHelperObserver}
     */
    public interface ServiceHelperObserver {
        /**
         * Called when a requestUid is completed
         * 
         * @param requestUid
         * @param succeeded
         * @param result
         */
        public void onReceiveResult(String requestUid, boolean succeeded, Object result);
    }

    /**
     * Maps a contract key to the uids waiting on it; an entry exists from the first post for that
     * key until its result broadcast arrives.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<String, Set<String>> commandToRequestUids = new HashMap<String, Set<String>>();
    /**
     * Holds uids whose request failed while no observer was attached, so isRequestFailed can
     * report the failure later.
     */
    private final Set<String> failedRequests = new HashSet<String>();
    /**
     * A uid is added in postRequest and removed when the broadcast for its command key is handled.
     */
    private final Set<String> pendingRequests = new HashSet<String>();

    /**
     * At most one observer per uid; adding another replaces the previous one.
     */
    private final Map<String, ServiceHelperObserver> requestObservers = new HashMap<String, ServiceHelperObserver>();
    /**
     * Optional per-request context, used only to turn returned Uris into managed objects.
     */
    private final Map<String, ManagedObjectContext> mocStore = new HashMap<String, ManagedObjectContext>();

    /**
     * Set by init and used by postRequest to start the service, so posting before init has no
     * context to use.
     */
    private Context context = null;

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The key comes from the original request extras that CsoecService copies into the
            // broadcast.
            String commandKey = intent.getStringExtra(ServiceContract.EXTRA_COMMAND_KEY);
            Bundle resultBundle = intent.getBundleExtra(CsoecService.BROADCAST_EXTRA_RESULT_BUNDLE);
            // getBoolean yields false when the key is absent, so a missing flag is read as
            // failure.
            Boolean resultSuccess = resultBundle
                    .getBoolean(CsoecService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS);
            Object resultData = resultBundle.get(CsoecService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA);
            Object resultError = resultBundle
                    .get(CsoecService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR);

            // Every uid posted under this key gets the same result.
            Set<String> requestUids = commandToRequestUids.get(commandKey);
            if (requestUids != null) {
                for (String requestUid : requestUids) {
                    // The context is removed whether or not an observer is attached, so the store
                    // does not keep finished requests.
                    ManagedObjectContext moc = mocStore.remove(requestUid);
                    ServiceHelperObserver observer = requestObservers.get(requestUid);
                    if (observer != null) {
                        if (resultSuccess) {
                            // A List is checked first, then a single Uri; any other value is
                            // passed to the observer unchanged.
                            Object convertedResult = resultData;
                            // With a null context, the loadManagedObject overloads return the raw
                            // data unchanged.
                            if (resultData instanceof List<?>) {
                                convertedResult = loadManagedObject(moc, (List<?>) resultData);
                            } else if (convertedResult instanceof Uri) {
                                convertedResult = loadManagedObject(moc, (Uri) resultData);
                            }
                            observer.onReceiveResult(requestUid, resultSuccess, convertedResult);
                        } else {
                            observer.onReceiveResult(requestUid, resultSuccess, resultError);
                        }
                    } else {
                        // Successes without an observer are not recorded, so a uid that is neither
                        // pending nor failed has succeeded.
                        if (!resultSuccess) {
                            failedRequests.add(requestUid);
                        }
                    }

                    // Pending is cleared only after the observer has been called.
                    pendingRequests.remove(requestUid);
                }
            }
            // With the key gone, the next post for the same contract starts a new service call
            // instead of joining a finished one.
            commandToRequestUids.remove(commandKey);
        };
    };

    /**
     * Private so that getInstance is the only way to reach the shared state.
     */
    private CsoecServiceHelper() {
        // Default constructor
    }

    /**
     * Init this helper
     * 
     * @param context
     */
    public final void init(Context context) {
        // Must run before any request is posted; the stored context is also used to start the
        // service.
        assertRunOnMainThread();
        this.context = context;

        IntentFilter intentFilter = new IntentFilter(CsoecService.BROADCAST_NAME);
        // Registering again without unregistering would add the same receiver a second time.
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver,
                intentFilter);
    }

    /**
     * Throws when not called from the main thread.
     * 
     * @throws IllegalThreadStateException
     */
    private final void assertRunOnMainThread() throws IllegalThreadStateException {
        // Throws IllegalThreadStateException when the calling thread is not the one that owns the
        // main Looper.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalThreadStateException();
        }
    }

    /**
     * Only the first element decides: for [uriA, "x"] the list counts as a Uri list if the model
     * handles uriA, and the whole list goes to getObjects. An empty list, a first element that is
     * not a Uri, or a null context returns the input unchanged.
     */
    private Object loadManagedObject(ManagedObjectContext moc, List<?> result) {
        Object convertedResult = result;
        if (moc != null) {
            boolean isUriList = false;
            for (Object object : result) {
                if (object instanceof Uri) {
                    if (moc.getDataModel().canHandle((Uri) object)) {
                        isUriList = true;
                    }
                }
                // The break ends the loop after the first element whatever its type.
                break;
            }
            if (isUriList) {
                convertedResult = moc.getObjects((Collection<Uri>) result);
            }
        }
        return convertedResult;
    }

    private Object loadManagedObject(ManagedObjectContext moc, Uri result) {
        Object convertedResult = result;
        if (moc != null) {
            // A Uri outside this data model is returned as is.
            if (moc.getDataModel().canHandle(result)) {
                convertedResult = moc.getObject(result);
            }
        }
        return convertedResult;
    }

    /**
     * {@link InnerSingleton} implementation
     * 
     * @return returns the {@link CsoecServiceHelper} instance.
     */
    public static final CsoecServiceHelper getInstance() {
        // The holder class is initialised on the first call, and the JVM's class initialisation
        // makes that creation happen once.
        return InnerSingleton.instance;
    }

    /**
     * Private Singleton class holder
     */
    private static final class InnerSingleton {
        /** {@link CsoecServiceHelper} instance */
        public static final CsoecServiceHelper instance = new CsoecServiceHelper();
    }

    /**
     * @param requestUid
     * @return true if the request for the specified requestUid has failed
     */
    public final boolean isRequestFailed(String requestUid) {
        assertRunOnMainThread();
        return failedRequests != null ? failedRequests.contains(requestUid) : false;
    }

    /**
     * @param requestUid
     * @return true if the request is pending, false otherwise.
     */
    public final boolean isRequestPending(String requestUid) {
        assertRunOnMainThread();
        return pendingRequests != null ? pendingRequests.contains(requestUid) : false;
    }

    /**
     * Attach a new {@link ServiceHelperObserver} to the specified requestUid
     * 
     * @param observerToAdd
     * @param requestUids
     * @throws IllegalArgumentException when one of the specified requestUid is no more pending
     */
    public final void addObserver(ServiceHelperObserver observerToAdd, Set<String> requestUids) {
        assertRunOnMainThread();
        // Stops at the first uid that is not pending; observers already attached to earlier uids
        // stay in place.
        for (String requestUid : requestUids) {
            addObserver(observerToAdd, requestUid);
        }
    }

    /**
     * Attach a new {@link ServiceHelperObserver} to the specified requestUid
     * 
     * @param observerToAdd
     * @param requestUid
     * @throws IllegalArgumentException when the specified requestUid is no more pending
     */
    public final void addObserver(ServiceHelperObserver observerToAdd, String requestUid)
            throws IllegalArgumentException {
        assertRunOnMainThread();
        // Once a result has been handled the uid is no longer pending, so an observer cannot be
        // attached afterwards; isRequestFailed tells whether that request failed.
        if (!pendingRequests.contains(requestUid)) {
            throw new IllegalArgumentException("cannot add observer for a not pending request: "
                    + requestUid);
        }
        requestObservers.put(requestUid, observerToAdd);
    }

    /**
     * Remove the specified {@link ServiceHelperObserver}
     * 
     * @param observerToRemove
     */
    public final void removeObserver(ServiceHelperObserver observerToRemove) {
        assertRunOnMainThread();
        // Compares by identity and removes every uid bound to this observer; those uids stay
        // pending and can be observed again later.
        Iterator<Map.Entry<String, ServiceHelperObserver>> iter = requestObservers.entrySet()
                .iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ServiceHelperObserver> entry = iter.next();

            if (entry.getValue() == observerToRemove) {
                iter.remove();
            }
        }
    }

    private final String postRequest(ServiceContract contract, ManagedObjectContext moc)
            throws IllegalArgumentException {
        assertRunOnMainThread();

        // An invalid contract is rejected before any uid or state is created.
        if (!contract.isValid())
            throw new IllegalArgumentException();
        // A random UUID, so two identical requests still get distinct uids.
        String requestUid = UUID.randomUUID().toString();
        pendingRequests.add(requestUid);

        if (moc != null) {
            mocStore.put(requestUid, moc);
        }

        String commandKey = contract.getContractKey();
        // Two listAlert calls made before any result arrive put both uids under one key, start the
        // service once, and both receive that single result.
        if (commandToRequestUids.containsKey(commandKey)) {
            Set<String> setOfRequestUid = commandToRequestUids.get(commandKey);
            setOfRequestUid.add(requestUid);
        } else {
            Set<String> setOfRequestUid = new HashSet<String>();
            setOfRequestUid.add(requestUid);
            commandToRequestUids.put(commandKey, setOfRequestUid);

            // The service is started only for the first uid under a key.
            Intent intent = contract.toIntent(this.context);
            this.context.startService(intent);
        }

        return requestUid;
    }

    /**
     * Each of these returns the new uid; pass a context to receive managed objects instead of raw
     * Uris.
     */
    public final String listAlert(ManagedObjectContext moc) throws IllegalArgumentException {
        return postRequest(new ListAlertContract(), moc);
    }

    public final String readAlert(ManagedObjectContext moc, String alertIdentifier) throws IllegalArgumentException {
        return postRequest(new ReadAlertContract(alertIdentifier), moc);
    }

    public final String listNews(ManagedObjectContext moc) throws IllegalArgumentException {
        return postRequest(new ListNewsContract(), moc);
    }

    public final String readNews(ManagedObjectContext moc, String newsIdentifier) throws IllegalArgumentException {
        return postRequest(new ReadNewsContract(newsIdentifier), moc);
    }
}
