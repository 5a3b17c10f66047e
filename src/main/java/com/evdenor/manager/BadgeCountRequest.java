/*
 * Sends a badge count to the configured message-center badge URL as a POST and reports the outcome
 * to a CrashReportListener. sendBadgeCount builds the request parameters and passes them to
 * BaseManager.sendRequest; the answer reaches onResponse, where HTTP 200 counts as success with
 * the body as the key and any other status counts as failure with the body as the error. When no
 * URL is configured no request is sent and the listener is never called.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import dl.ConfigKey;
import util.CrashReportListener;
import dl.Logger;

public class BadgeCountRequest extends BaseManager {

    CrashReportListener listener;

    /**
     * With no listener set the result is dropped silently.
     */
    private void notifyResult(boolean success, String key, String error) {
        if (null != listener) {
            if (success) {
                listener.onSuccess(key);
            } else {
                listener.onFailure(error);
            }
        }
    }

    @Override
    public void onResponse(ServerResponse data) {
        if (data.getStatusCode() == HttpURLConnection.HTTP_OK) {
            notifyResult(true, data.getResponse(), null);
        } else {
            notifyResult(false, null, data.getResponse());
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {}

    protected String getBadgeUrl() {
        return ConfigManager.INSTANCE.getBadgeUrl(context, ConfigKey.TYPE_MSG_CENTER_BADGE);
    }

    public void setListener(CrashReportListener listener) {
        this.listener = listener;
    }
    public void sendBadgeCount(int badgeCount){
        String url = getBadgeUrl();
        Logger.info("PIORRM sR url ::" + url);
        if (!TextUtils.isEmpty(url)) {
            // The count is appended with "&", so the configured URL is expected to already carry a
            // query string: "…?a=b" with count 3 becomes "…?a=b&badgeCount=3".
            String httpRequestUrl = url+"&badgeCount="+badgeCount;
            Logger.warn("PIOBRM requestUrl ::"+httpRequestUrl);
            Map<String, String> params = new HashMap<>();
            params.put("httpRequestUrl", httpRequestUrl);
            params.put("httpRequestHeaderAccept", "application/json");
            params.put("httpRequestType", "POST");
            sendRequest(params);
        }
    }
}
