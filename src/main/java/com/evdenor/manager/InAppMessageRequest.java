/*
 * Requests a form by URL and reports the outcome to one FormResponseListener. requestForm passes
 * the URL, the GET method and the caller's extra string to BaseManager's executeRequest. The extra
 * comes back as the response label in onResponse and is handed to the listener as the source. An
 * empty URL is reported as a failure at once, with no request sent. With no listener set, results
 * are dropped.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import dl.Logger;

/**
 * Handles Get Form Request
 */
class InAppMessageRequest extends BaseManager {
    private FormResponseListener listener;
    private String content;
    private boolean requestInFlight;

    /**
     * The ServerResponse handed on carries only text: the body on success or the error text on
     * failure. The status code is not copied into it.
     */
    private void notifyResult(boolean success, String response, String error, String source) {
        if (listener != null) {
            ServerResponse result = new ServerResponse();
            result.setResponse(success ? response : error);
            if (success) {
                listener.onSuccess(result, source);
            } else {
                listener.onFailure(result, source);
            }
        }
    }

    @Override
    public void onResponse(ServerResponse response) {
        Logger.debug("PIOFCRM oR FormLink response ::" + response.getResponse());

        requestInFlight = false;

        String source = response.getLabel();

        // Example: status 202 stores the body in content and calls onSuccess; status 404 calls
        // onFailure with the server's body as the error text.
        if ((response.getStatusCode() == HttpURLConnection.HTTP_OK) ||
                (response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED)) {
            Logger.debug("PIOIAMReqM oS IAM Received Successfully");
            content = response.getResponse();

            notifyResult(true, content, null, source);
        } else {
            Logger.info("PIOIAMReqM oF " + response.getResponse());
            notifyResult(false, null, response.getResponse(), source);
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

    /**
     * Performs a GET request for the given form URL.
     * <p>
     * The listener is notified with the result of the request
     */
    public synchronized void requestForm(String requestUrl, String extra) {
        if (!TextUtils.isEmpty(requestUrl)) {

            Map<String, String> reqMap = new HashMap<>();
            reqMap.put("httpRequestUrl", requestUrl);
            reqMap.put("httpRequestType", "GET");
            reqMap.put("httpRequestExtraData", extra);

            executeRequest(reqMap);
        } else {
            // Example: requestForm("", "banner") calls onFailure with "Form link is invalid" and
            // source "banner", before any network call.
            notifyResult(false, null, "Form link is invalid", extra);
        }
    }

    public void setListener(FormResponseListener responseListener) {
        this.listener = responseListener;
    }
}
