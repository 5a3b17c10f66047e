/*
 * Sends registration and unregistration requests and reports each answer to a single listener.
 * sendRegistration picks the URL from the registration_type entry, adds the HTTP settings to the
 * map and keeps a copy of it. That copy is resent whenever onConnectivityChanged fires, until any
 * response clears it. onResponse treats 200 and 202 as success and every other status as failure.
 */
package com.evdenor.manager;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public final class RegistrationRequestManager extends BaseManager {
    private static RegistrationRequestManager instance;
    private EventListener listener;
    /**
     * The last request still waiting for an answer; empty means nothing is to be resent.
     */
    private Map<String, String> requestParams = new HashMap<>();

    private RegistrationRequestManager() {
    }

    /**
     * Get singleton instance
     */
    public static RegistrationRequestManager getInstance() {
        if (instance == null) {
            instance = new RegistrationRequestManager();
        }
        return instance;
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    /**
     * Re-send the request to the server
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (requestParams != null && !requestParams.isEmpty()) {
            sendRequest(requestParams);
        }
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Handle the server response
     */
    @Override
    public void onResponse(ServerResponse response) {
        if (response == null) {
            return;
        }
        // Cleared on every answer, success or failure, so only requests that got no answer are
        // resent.
        requestParams.clear();
        if (response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED ||
                response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            dl.Logger.info("PIORegReqM oS " + response.getResponse());
            notifyResult(true, response);
        } else {
            dl.Logger.warn("PIORegReqM oF " + response.getResponse());
            notifyResult(false, response);
        }
    }

    private void notifyResult(boolean isSuccess, ServerResponse response) {
        // With no listener set, the outcome is only logged.
        if (listener != null) {
            if (isSuccess) {
                listener.onSuccess(response);
            } else {
                listener.onFailure(response);
            }
        }
    }

    void sendRegistration(Map<String, String> regRequest) {
        if (regRequest == null) {
            dl.Logger.error("PIORegReqM sR request params unavailable");
            return;
        }
        String url = getRegistrationUrl(regRequest);
        // Add the http request params
        regRequest.put("httpRequestUrl", url);
        // These entries go into the caller's map itself and into the stored copy made below, so a
        // resend carries the URL, method and content type.
        regRequest.put("httpRequestType", "POST");
        regRequest.put("httpRequestContentType", "application/x-www-form-urlencoded");
        // cleanup old registration values
        if (requestParams != null) {
            requestParams.clear();
        }
        // A copy, so later changes to the caller's map do not alter what a resend posts.
        requestParams = new HashMap<>(regRequest);
        sendRequest(regRequest);
    }

    private String getRegistrationUrl(Map<String, String> params) {
        String url;
        String regType = params.get("registration_type");
        // Any value other than registration, in any letter case, selects the unregister URL.
        if (regType.equalsIgnoreCase("registration")) {
            url = ConfigManager.INSTANCE.buildUrl(dl.ConfigKey.TYPE_REGISTER);
        } else {
            url = ConfigManager.INSTANCE.buildUrl(dl.ConfigKey.TYPE_UNREGISTER);
        }
        return url;
    }
}
