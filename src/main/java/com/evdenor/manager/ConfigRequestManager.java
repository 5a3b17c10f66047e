/*
 * Sends a configuration GET request through the inherited sendRequest and forwards the server's
 * answer to one EventListener. fetchConfig builds the request map and keeps a copy in
 * requestParams. While that copy is non-empty, each connectivity change sends the same request
 * again. onResponse clears it once a non-null response arrives, then calls onSuccess or onFailure
 * on the listener. Only one request is held at a time: a new fetchConfig replaces the one before
 * it.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import dl.ConfigKey;
import dl.Logger;

final class ConfigRequestManager extends BaseManager {

    /**
     * Holds the parameters of the request still waiting for an answer; an empty map means nothing
     * is pending, so connectivity changes send nothing.
     */
    private Map<String, String> requestParams = new HashMap<>();

    private static ConfigRequestManager instance = null;

    private EventListener listener;

    private ConfigRequestManager() {

        super();
    }

    /**
     * Creates the single instance on the first call and returns that same object after that.
     */
    public static ConfigRequestManager getInstance() {
        if (instance == null) {
            instance = new ConfigRequestManager();
        }
        return instance;
    }


    private void notifyListener(boolean isSuccess, ServerResponse responseData) {

        if (listener != null) {
            if (isSuccess) {
                listener.onSuccess(responseData);
            } else {
                listener.onFailure(responseData);
            }
        }
    }

    /**
     * Sends the stored request again on every change, whether isConnected is true or false, until
     * onResponse clears it.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (requestParams != null && !requestParams.isEmpty()) {
            sendRequest(requestParams);
        }
    }

    @Override
    public void onResponse(ServerResponse responseData) {

        if (responseData != null) {

            // Clears the stored request for any status, success or failure, so later connectivity
            // changes do not resend it. A null response clears nothing, so the request stays
            // eligible for a resend.
            requestParams.clear();

            // Only a status code of 200 or 202 is reported as success. Every other value goes to
            // onFailure.
            if (responseData.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED ||
                    responseData.getStatusCode() == HttpURLConnection.HTTP_OK) {
                Logger.debug("PIOConfReqM oS " + responseData.getResponse());
                notifyListener(true, responseData);

            } else {
                Logger.debug("PIOConfReqM oF " + responseData.getResponse());
                notifyListener(false, responseData);
            }
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);
    }

    /**
     * Prepares configuration data request to be sent to the server
     */
    void fetchConfig(String accountToken, String apiKey) {
        String requestUrl = getRequestUrl();
        // With no URL, nothing is sent and requestParams keeps whatever request it held before.
        if (TextUtils.isEmpty(requestUrl)) {
            Logger.debug("PIOConfReqM sR request url is empty");
            return;
        }

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("httpRequestUrl", requestUrl);
        paramMap.put("httpRequestHeaderAccept", "application/json");
        paramMap.put("httpRequestType", "GET");

        // The two values are joined with no separator: token "T1" and key "K1" give "T1K1". A null
        // part becomes the text "null".
        String extraData = accountToken + apiKey;
        paramMap.put("httpRequestExtraData", extraData);

        if (requestParams != null) {
            requestParams.clear();
        }
        // Stores a copy so that later changes to paramMap do not change the request kept for
        // resending.
        requestParams = new HashMap<>(paramMap);
        sendRequest(paramMap);
    }

    /**
     * Asks ConfigManager for the URL of the config endpoint; fetchConfig stops early when this
     * returns an empty string.
     */
    protected String getRequestUrl() {
        return ConfigManager.INSTANCE.buildUrl(ConfigKey.TYPE_CONFIG);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }
}
