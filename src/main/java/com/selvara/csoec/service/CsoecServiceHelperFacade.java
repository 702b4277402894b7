package com.selvara.csoec.service;

import com.selvara.logutils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Extend this class to add your own custom logic on top of {@link CsoecServiceHelper}
 */
public abstract class CsoecServiceHelperFacade {

    /**
     * {@link CsoecServiceHelper.ServiceHelperObserver}
     */
    private final CsoecServiceHelper.ServiceHelperObserver observer = new CsoecServiceHelper.ServiceHelperObserver() {
        // The tag mapping is dropped before onCompleteRequest, so starting the same tag from that
        // callback posts a new request.
        @Override
        public final void onReceiveResult(String requestUid, boolean succeeded, Object result) {
            String tag = getRequestUidToTag().get(requestUid);
            removeRequestUid(requestUid);
            onCompleteRequest(tag, succeeded, result);
        }
    };

    /**
     * Map holding correspondence between a requestUid and a valid tag
     */
    private final Map<String, String> requestUidToTag = new HashMap<String, String>();

    public CsoecServiceHelperFacade() {
    }

    /**
     * Launch a batch of tasks for the specified tags.
     * 
     * @param tags
     */
    public void start(String... tags) {
        // Reuses a tracked request for a tag when there is one, and posts a new request only
        // otherwise.
        startRequests(tags);
    }

    /**
     * Try to resume the specified requests, but don't create new one.
     * 
     * @param tags
     */
    public void resume(String... tags) {
        // Unlike start, this never posts for an untracked tag; a new request is posted only
        // through onResumeRequestDidFailed.
        for (String tag : tags) {
            tryToResumeRequest(tag);
        }
    }

    public void pause() {
        // Mappings are kept, so resume can reattach to pending requests or learn how finished ones
        // ended.
        CsoecServiceHelper.getInstance().removeObserver(observer);
    }

    /**
     * Notify that the resume request failed for the specified tag
     * 
     * @param tag
     */
    public void onResumeRequestDidFailed(String tag) {
        // By default a failed request is retried by posting a new one.
        startRequest(tag);
    }

    /**
     * Add this request to internal cache
     * 
     * @param requestUid
     * @param tag
     */
    private final void addRequestUid(String requestUid, String tag) {
        // A null uid means performServiceHelperRequest did not post anything.
        if (requestUid == null || tag == null) {
            throw new IllegalArgumentException("Invalid requestUid or tag");
        }
        this.requestUidToTag.put(requestUid, tag);
        CsoecServiceHelper.getInstance().addObserver(observer, requestUid);
    }

    /**
     * Clean up linking between a tag and a requestUid
     * 
     * @param requestUid
     */
    private final void removeRequestUid(String requestUid) {
        requestUidToTag.remove(requestUid);
    }

    /**
     * @return the {@link Map} linking the tag to a pending requestUid
     */
    private final Map<String, String> getRequestUidToTag() {
        return requestUidToTag;
    }

    /**
     * Enqueue a new request for the specified tag using {@link CsoecServiceHelper} to correctly manage the observers
     * 
     * @param tag
     */
    private final void startRequest(String tag) {
        String retryRequestUid = performServiceHelperRequest(tag);
        if (retryRequestUid != null) {
            addRequestUid(retryRequestUid, tag);
        } else {
            Log.w(getClass().getName(), "Failed to perform remote request for tag " + tag);
        }
    }

    /**
     * Launch a batch of request for the specified tags. The {@link CsoecServiceHelper.ServiceHelperObserver} will be affected to the result.
     * 
     * @param tags
     */
    private final void startRequests(String... tags) {
        for (String tag : tags) {
            boolean resumed = tryToResumeRequest(tag);
            if (!resumed) {
                startRequest(tag);
            }
        }
    }

    /**
     * Try to resume the current request
     * 
     * @param tag
     * @return false if you started a new request to the server, true if you successfully resumed a request
     */
    private boolean tryToResumeRequest(String tag) {
        boolean resumed = false;
        Map<String, String> cloneRequestUidToTag = new HashMap<String, String>(requestUidToTag);
        // the reason why we use a clone object is that if the request
        // if ended when calling CsoecServiceHelper, the method onReceiveResult() will be called
        // and consequently it will modify the content of requestUidToTag, so
        // that's why we're parsing request on a temporary map. Basically it
        // checks if their is any request in progress.
        for (Map.Entry<String, String> entry : cloneRequestUidToTag.entrySet()) {
            // Tags are compared ignoring case, so "News" and "news" share one request.
            if (entry.getValue().equalsIgnoreCase(tag)) {
                String requestUid = entry.getKey();
                if (CsoecServiceHelper.getInstance().isRequestPending(requestUid)) {
                    // Reattaches to a request still in flight, replacing any previous observer for
                    // it.
                    CsoecServiceHelper.getInstance().addObserver(observer, requestUid);
                } else {
                    // The request finished while no observer was attached; its result data is not
                    // available here, only whether it failed.
                    removeRequestUid(requestUid);
                    if (CsoecServiceHelper.getInstance().isRequestFailed(requestUid)) {
                        onResumeRequestDidFailed(tag);
                    } else {
                        onResumeRequestDidSucceed(tag);
                    }
                }
                resumed = true;
                // we stop here, no need to continue
                return resumed;
            }
        }
        return resumed;
    }

    /**
     * Perform a remote request, using {@link CsoecServiceHelper}.
     * 
     * @param tag
     * @return the request uid associate to this request
     */
    public abstract String performServiceHelperRequest(String tag);

    /**
     * Notify that the resume request succeed for the specified tag
     * 
     * @param tag
     */
    public abstract void onResumeRequestDidSucceed(String tag);

    /**
     * Notify that a request has completed with the specified tag
     * 
     * @param tag
     * @param succeed
     * @param data
     */
    public abstract void onCompleteRequest(String tag, boolean succeed, Object data);
}
