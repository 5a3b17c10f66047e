/*
 * Sends crash report payloads as JSON POST requests to a URL built from the configuration, and
 * passes the server's verdict on to registered listeners. A single shared instance is used. init
 * must run before addListener, because init creates the listener list. sendCrashLog hands a
 * request map to the inherited sendRequest. When a ServerResponse reaches onResponse, each
 * listener is told of success for status 200 or 202 and of failure otherwise.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The {@code CrashReportManager} class Uploads exception stack trace to the server for
 * analysis.
 *
 */

final class CrashReportManager extends BaseManager {
    /**
     * Stays null until init runs. It is a CopyOnWriteArrayList, so onResponse iterates over a
     * snapshot even while listeners are being added.
     */
    private List<util.CrashReportListener> crashListeners;
    private static CrashReportManager instance = null;

    private CrashReportManager() {
    }

    public static CrashReportManager getInstance() {
        if (instance == null) {
            instance = new CrashReportManager();
        }

        return instance;
    }

    /**
     * Return URL for sending crash report.
     */
    protected String getCrashReportUrl() {
        return ConfigManager.INSTANCE.buildUrl(dl.ConfigKey.TYPE_CRASH_REPORT);
    }

    /**
     * Receive and Invoke response returned by acsURL.
     */
    @Override
    public void onResponse(ServerResponse serverResponse) {
        // If the response is null or init has not run, nothing is logged and no listener is
        // called.
        if (serverResponse != null && crashListeners != null) {
            for (util.CrashReportListener listener : crashListeners) {
                // Only 200 OK and 202 Accepted count as success. Any other code, such as 204 or
                // 500, goes to onFailure with the response body. Every listener receives the same
                // outcome.
                if (serverResponse.getStatusCode() == HttpURLConnection.HTTP_OK
                        || serverResponse.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
                    dl.Logger.info("PIOCRReqM oS " + serverResponse.getResponse());
                    listener.onSuccess(serverResponse.getResponse());
                } else {
                    dl.Logger.error("PIOCRReqM oF "
                            + serverResponse.getResponse());
                    listener.onFailure(serverResponse.getResponse());
                }
            }
        }
    }

    @Override
    public void init(Context context) {
        super.init(context);
        if (crashListeners == null) {
            crashListeners = new CopyOnWriteArrayList<util.CrashReportListener>();
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
    }

    /**
     * Add CrashReportListener only if it is not present in list.
     *
     * @param listener
     */
    void addListener(util.CrashReportListener listener) {
        if (crashListeners == null) {
            dl.Logger.error("PIOCRReqM rCL call init first");
            return;
        }
        // The contains check keeps each listener registered at most once, so no listener is
        // notified twice for one response.
        if (!crashListeners.contains(listener)) {
            crashListeners.add(listener);
        }
    }

    /**
     * Method to send data to server.
     *
     * @param payload
     */
    void sendCrashLog(String payload) {
        String acsURL = getCrashReportUrl();
        dl.Logger.info("PIOCRReqM sCL Request Url: " + acsURL);
        // If the URL is null or empty, no request is made and no listener hears anything. The
        // payload is forwarded unchanged without any checks.
        if (!TextUtils.isEmpty(acsURL)) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("httpRequestUrl", acsURL);
            data.put("httpRequestContentType", "application/json");
            data.put("httpRequestType", "POST");
            data.put("payload", payload);
            sendRequest(data);
        }
    }
}
