/*
 * Sends GET requests through BaseManager's executeRequest and fans each response out to the
 * registered listeners. requestGet builds the parameter map with the platform's default user
 * agent, the URL, JSON accept and content types and the GET method. Responses return through
 * onResponse, which gives every listener the same result, whatever request it came from. Listeners
 * therefore remove themselves once they have their answer, as DeepLinkHandler does.
 */
package com.evdenor.manager;

import android.content.Context;
import android.webkit.WebSettings;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import util.CrashReportListener;
import dl.Logger;

class HttpRequestManager extends BaseManager {
    private static HttpRequestManager instance;

    /**
     * Copy-on-write so a listener can remove itself inside its callback while onResponse is looping.
     */
    private List<CrashReportListener> listeners;

    private HttpRequestManager(Context context) {
        super.init(context);
    }

    static HttpRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new HttpRequestManager(context);
        }
        return instance;
    }

    @Override
    public void onResponse(ServerResponse response) {
        if (response == null || listeners == null) return;

        // Status 200 or 202 counts as success; any other code, including other 2xx codes, goes to
        // onFailure. Either way the listener gets only the body string.
        for (CrashReportListener reqListener : listeners) {
            if (response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED ||
                    response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                reqListener.onSuccess(response.getResponse());
            } else {
                reqListener.onFailure(response.getResponse());
            }
        }
    }

    /**
     * Performs a GET request over HTTP
     */
    void requestGet(String url) {
        String userAgent = WebSettings.getDefaultUserAgent(context);
        Map<String, String> params = new HashMap<>();
        params.put("httpUserAgent", userAgent);
        params.put("httpRequestUrl", url);
        params.put("httpRequestHeaderAccept", "application/json");
        params.put("httpRequestContentType", "application/json");
        params.put("httpRequestType", "GET");

        sendRequest(params);
    }

    /**
     * Registers a listener for responses to this request
     */
    void addListener(CrashReportListener listener) {
        // Created on first use. Until the first addListener, onResponse delivers nothing.
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {

    }

    /**
     * A null map is logged and dropped, so no request is sent and no listener is called.
     */
    void sendRequest(Map<String, String> params) {
        if (null == params) {
            Logger.warn("PIORSYSLinkReqM sR request params unavailable");
            return;
        }
        executeRequest(params);
    }

    void removeListener(CrashReportListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }
}
