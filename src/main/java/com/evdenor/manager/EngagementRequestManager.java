/*
 * Sends the tracking requests built by EngagementManager and passes every ServerResponse to each
 * registered EventListener. A status of 200 or 202 counts as success and any other status as
 * failure. sendRequest picks the endpoint from ConfigManager by key and writes HTTP settings into
 * the caller's params map before handing it to BaseManager.
 */
package com.evdenor.manager;

import android.content.Context;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class EngagementRequestManager extends BaseManager {
    private static EngagementRequestManager instance;
    private List<EventListener> responseListeners;

    private EngagementRequestManager(Context context) {
        super.init(context);
        if (responseListeners == null) {
            responseListeners = new CopyOnWriteArrayList<>();
        }
    }

    static EngagementRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new EngagementRequestManager(context);
        }
        return instance;
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
    }

    /**
     * The params map is mutated. Email conversions become a GET with the payload moved into the
     * URL. Push conversions keep POST but move the payload into the URL and drop the content type.
     * Every other key posts the payload as a form body.
     */
    void sendRequest(Map<String, String> params, dl.ConfigKey configKey) {
        if (params == null) {
            dl.Logger.debug("PIOEngReqM sR request params unavailable");
            return;
        }
        String extras = null;
        String url = getEndpointUrl(configKey);
        // Set the content type
        params.put("httpRequestContentType", "application/x-www-form-urlencoded");
        // Http method is POST
        params.put("httpRequestType", "POST");
        if (configKey == dl.ConfigKey.TYPE_EMAIL_CONVERSION) {
            extras = params.get("payload");
            // The payload is already a query string, so it is appended after "?" as is.
            url = url + "?" + extras;
            params.remove("payload");
            params.put("httpRequestType", "GET");
        } else if (configKey == dl.ConfigKey.TYPE_PUSH_CONVERSION) {
            extras = params.remove("payload");
            url = url + "?" + extras;
            params.remove("httpRequestContentType");
        } else {
            extras = params.get("payload");
        }
        params.put("httpRequestUrl", url);
        dl.Logger.info("[PIOEngagement] Engagement tracking URL: " + url + ", parameters: " + extras);
        sendRequest(params);
    }

    @Override
    public void onResponse(ServerResponse response) {
        if (response == null) {
            return;
        }
        dl.Logger.info("[PIOEngagement] Response received for engagement - Response: " + response.getResponse());
        if (responseListeners != null) {
            for (EventListener responseListener : responseListeners) {
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK ||
                        response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
                    dl.Logger.debug("PIOEngReqM oS " + response.getResponse());
                    responseListener.onSuccess(response);
                } else { // handle failure responses
                    dl.Logger.debug("PIOEngReqM oF " + response.getResponse());
                    dl.Logger.info("[PIOEngagement] Engagement Not Reported. Error: " + response.getResponse());
                    responseListener.onFailure(response);
                }
            }
        }
    }

    /**
     * A listener added twice is stored once, so it still receives each response only once.
     */
    void addListener(EventListener listener) {
        if (responseListeners == null) {
            dl.Logger.debug("PIOEngReqM rCL call init first");
            return;
        }
        if (!responseListeners.contains(listener)) {
            responseListeners.add(listener);
        }
    }

    private String getEndpointUrl(dl.ConfigKey key) {
        return ConfigManager.INSTANCE.buildUrl(key);
    }
}
