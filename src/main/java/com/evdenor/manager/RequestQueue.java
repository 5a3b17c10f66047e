/*
 * Wraps each region event payload in an events array and posts it as JSON. The event type and
 * region id travel with the request as extra data in the form type:regionId. onResponse splits
 * that label back apart and passes it to every listener, with an error only for statuses other
 * than 200 and 202. A connectivity change triggers nothing here.
 */
package com.evdenor.manager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import common.RegionEventType;
import dl.ConfigKey;
import dl.Logger;

/**
 * Posts region (geofence and beacon) events to the events URL and tells its listeners the answer
 * of each, with the region id and event type the request carried.
 */
class RequestQueue extends BaseManager {

    /**
     * Copy-on-write, so a listener may be added during notification; duplicates are skipped.
     */
    private final List<RegionResponseListener> listeners = new CopyOnWriteArrayList<>();

    void addListener(RegionResponseListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void sendRequest(String payload, String regionId, RegionEventType regionEventType) {
        String url = ConfigManager.INSTANCE.buildUrl(ConfigKey.TYPE_GEOFENCE_BEACON);
        if (url == null) {
            Logger.debug("PIORQ sR url unavailable");
            return;
        }
        Map<String, String> request = new HashMap<>();
        request.put("httpRequestUrl", url);
        request.put("httpRequestType", "POST");
        request.put("httpRequestContentType", "application/json");
        // A payload {"a":1} is posted as {"events":[{"a":1}]}.
        request.put("payload", "{\"events\":[" + payload + "]}");
        request.put("httpRequestExtraData", regionEventType.name() + ":" + regionId);
        sendRequest(request);
    }

    @Override
    public void onResponse(ServerResponse response) {
        // Limit 2 splits at the first colon only, so a region id r:1 under type T comes back as T
        // and r:1.
        String[] label = response.getLabel().split(":", 2);
        RegionEventType regionEventType = RegionEventType.valueOf(label[0]);
        RegionError error = null;
        if (response.getStatusCode() != HttpURLConnection.HTTP_OK &&
                response.getStatusCode() != HttpURLConnection.HTTP_ACCEPTED) {
            error = RegionError.ERROR_INVALID_RESPONSE_STATUS;
            error.setMessage(response.getResponse());
        }
        for (RegionResponseListener listener : listeners) {
            listener.onRegionResponse(response, label[1], regionEventType, error);
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
    }
}
