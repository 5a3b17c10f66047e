package com.evdenor.manager;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import dl.ConfigKey;
import dl.Logger;

/**
 * <pre>
 *     Requests the InApp messages from the server and passes the response on to its {@link EventListener}.
 *   </pre>
 */
class InAppFetchRequest extends BaseManager {
    private boolean requestInProgress;
    private int statusCode;
    private EventListener listener;
    private String respBody;

    /**
     * The data passed to the listener carries respBody (errorReason on failure), eventType and the
     * last answer's status code.
     */
    private void notifyListener(boolean success, String respBody, String errorReason, String eventType) {
        if (null != listener) {
            ServerResponse data = new ServerResponse();
            data.setResponse(success ? respBody : errorReason);
            data.setValue(eventType);
            data.setStatusCode(statusCode);
            if (success) {
                listener.onSuccess(data);
            } else {
                listener.onFailure(data);
            }
        }
    }

    @Override
    public void onResponse(ServerResponse data) {
        if (null != data) {
            // The in-progress flag is cleared only when a non-null response arrives, which lets
            // later fetches go ahead.
            requestInProgress = false;
            statusCode = data.getStatusCode();
            // Both 200 and 202 are treated as success. The body is kept in respBody.
            if (data.getStatusCode() == HttpURLConnection.HTTP_OK || data.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
                Logger.info("PIOIAMReqM oS IAM Received Successfully");
                this.respBody = data.getResponse();
                notifyListener(true, data.getResponse(), null, data.getValue());
            } else {
                Logger.debug("PIOIAMReqM oF " + data.getResponse());
                notifyListener(false, null, data.getResponse(), data.getValue());
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        //Do Nothing
    }

    /**
     * Calls the fetch InApp Messages Endpoint, asynchronously.
     */
    public void fetch() {
        // At most one fetch is in flight. Calls made meanwhile are dropped, not queued.
        if (requestInProgress) {
            Logger.debug("PIOIAMMReqM fIAMM Request already in progress... ignoring the new request");
            Logger.info("[PIOInApp] Not fetching In-App messages. Error: Previous request is in progress.");
            return;
        }

        String url = buildFetchUrl();
        //Check for the URL availability
        if (!TextUtils.isEmpty(url)) {
            // Set before sending, so a second call made before the response arrives is rejected.
            requestInProgress = true;
            Map<String, String> params = new HashMap<>();
            params.put("httpRequestUrl", url);
            params.put("httpRequestHeaderAccept", "application/json");
            params.put("httpRequestType", "GET");
            sendRequest(params);
        } else {
            // With no URL, the listener is told of the failure right away and no request is made.
            notifyListener(false, null, "IAM Fetch not supported", null);
            Logger.info("[PIOInApp] Unable to create URL for InApp message");
        }
    }

    /**
     * <pre>
     * Build the URL for fetching the IAM
     * </pre>
     *
     * @return Returns the URL to fetch In-App messages
     */
    protected String buildFetchUrl() {
        String url = ConfigManager.INSTANCE.getInAppMessageUrl(context, ConfigKey.TYPE_INAPP_MSG);
        Logger.debug("PIOIAMReqM gRU " + url);
        Logger.debug("[PIOInApp] Fetch In-App messages, URL: " + url);
        return url;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }
}
