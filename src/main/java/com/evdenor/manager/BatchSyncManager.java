/*
 * Sends stored analytics events to the batch endpoint, one batch and one request at a time.
 * Tracking most events, or a return of connectivity, leads to syncBatches. It checks the
 * connection, asks EventStore for the next batch, deletes batches above the configured maximum and
 * hands the rest to syncBatch, which builds a JSON body and passes it to sendRequest. The
 * requestInProgress and syncScheduled flags are shared by all these paths, and onResponse clears
 * both and deletes the batch for every status code.
 */
package com.evdenor.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dl.ConfigKey;
import dl.Logger;

final class BatchSyncManager extends BaseManager implements EventStore.ConfigObserver {
    private static BatchSyncManager instance;
    /**
     * The batch of the request in flight; onResponse deletes whatever this holds, so it must still
     * point at the sent batch when the reply arrives.
     */
    private InAppResponse currentBatch;
    /**
     * True from the time a deferred run is posted until some branch resets it; while true,
     * scheduleSync posts nothing more.
     */
    private boolean syncScheduled;
    /**
     * Set by syncBatches just before it takes a batch; while true, further calls only try to post
     * a later run instead of sending.
     */
    private boolean requestInProgress;
    /**
     * The class object is the monitor, so every posted runnable runs syncBatches under the same
     * lock.
     */
    private Object lock = BatchSyncManager.class;

    private BatchSyncManager() {
    }

    /**
     * Used for batches with a reply status other than 200 or 202, and for oversized batches; the
     * batch is removed rather than kept for a retry.
     */
    private void onBatchDeleteAfterFailure(InAppResponse batchToSync) {
        boolean batchDelete = EventStore.INSTANCE.deleteBatch(batchToSync);
        if (batchDelete) Logger.verbose("PIOBatReqM cBSF Batch successfully deleted: " + batchToSync.getStartId());
        else Logger.verbose("PIOBatReqM cBSF Unable to delete batch: " + batchToSync.getStartId());
    }

    private void onBatchDeleteAfterSuccess(InAppResponse batchToSync) {
        boolean batchDelete = EventStore.INSTANCE.deleteBatch(batchToSync);
        if (batchDelete) Logger.verbose("PIOBatReqM cBSS Batch successfully deleted");
        else Logger.verbose("PIOBatReqM cBSS Unable to delete batch");
    }

    /**
     * Builds {"global": {sent_at, client_id}, "events": [...]}. user_id is read from UserIdentity
     * while the payload is built, so every event in a batch carries the same, current user. Any
     * JSONException makes this return null, and that null then goes into the request map as the
     * payload.
     */
    private String buildEventsJson(List<AnalyticsEvent> eventList) {
        try {
            JSONObject payloadObject = new JSONObject();
            JSONObject globalObject = new JSONObject();
            globalObject.put("sent_at",
                    PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
            globalObject.put("client_id", DeviceDataProvider.INSTANCE.getClientId());

            JSONArray eventsJson = new JSONArray();

            for (AnalyticsEvent event : eventList) {
                JSONObject eventObject = new JSONObject();
                eventObject.put("type", event.getName());
                eventObject.put("id", event.getId());
                eventObject.put("user_id", UserIdentity.INSTANCE.getUserId());
                eventObject.put("timestamp", event.getTimestamp());
                eventObject.put("session_id", event.getSessionId());

                String str = event.getParameters();
                Logger.verbose("PIOBatReqM cJFE extra: " + str);
                // Parameters are kept as a query-style string; a null or empty string leaves out
                // the "attributes" key instead of sending an empty object.
                if (!TextUtils.isEmpty(str)) {
                    JSONObject map = new JSONObject(PushUtils.parseQueryString(str));
                    eventObject.put("attributes", map);
                }
                eventsJson.put(eventObject);
            }
            payloadObject.put("global", globalObject);
            payloadObject.put("events", eventsJson);

            Logger.verbose("PIOBatReqM cJFE " + payloadObject.toString());
            return payloadObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives null when the batch has no message list; syncBatch only calls this after making sure
     * messages are present.
     */
    private String getBatchPayload(InAppResponse batchToSync) {
        Logger.verbose("PIOBatReqM gBSRP");
        String eventsString = null;
        List<AnalyticsEvent> events = batchToSync.getMessages();
        Logger.verbose("PIOBatReqM gBSRP events: " + events);

        if (events != null) {
            eventsString = buildEventsJson(events);
        }
        return eventsString;
    }

    public static BatchSyncManager getInstance() {
        if (instance == null) {
            instance = new BatchSyncManager();
        }
        return instance;
    }

    private Runnable createSyncRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    syncBatches();
                }
            }
        };
    }

    /**
     * The 1 ms post to the main looper defers the run to a later turn of the loop. A second call
     * while a run is pending does nothing.
     */
    private void scheduleSync() {
        if (!syncScheduled) {
            syncScheduled = true;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(createSyncRunnable(), 1);
        }
    }

    /**
     * Loads the batch's events from EventStore when the batch has none. It then deletes a batch
     * that is still empty, deletes the batch when getSyncUrl returns null, or sends it. On the
     * send path both flags stay set until onResponse clears them.
     */
    private void syncBatch(InAppResponse batch) {
        currentBatch = batch;
        batch.setLimit((int) System.currentTimeMillis());
        if (currentBatch != null) {
            List<AnalyticsEvent> events = currentBatch.getMessages();
            if (events == null || events.isEmpty()) {
                currentBatch.setMessages(EventStore.INSTANCE.getEventsForBatch(currentBatch));
            }

            // Rechecked after the store lookup; a batch still without events is removed and the
            // flags reset so later runs can start.
            if (currentBatch.getMessages() == null || currentBatch.getMessages().isEmpty()) {
                Logger.verbose("PIOBatReqM syB No events to fetch so deleting from local storage");
                onBatchDeleteAfterSuccess(currentBatch);
                requestInProgress = false;
                syncScheduled = false;
                return;
            }

            String requestUrl = getSyncUrl();
            Logger.debug("PIOBatReqM syB Request Url: " + requestUrl);
            if (requestUrl == null) {
                requestInProgress = false;
                syncScheduled = false;
                onBatchDeleteAfterSuccess(currentBatch);
            } else {
                String payload = getBatchPayload(currentBatch);
                HashMap<String, String> configMap = new HashMap<>();

                // String pairs passed to sendRequest as a JSON POST.
                configMap.put("httpRequestUrl", requestUrl);
                configMap.put("payload", payload);
                configMap.put("httpRequestContentType", "application/json");
                configMap.put("httpRequestHeaderAccept", "application/json");
                configMap.put("httpRequestType", "POST");
                sendRequest(configMap);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        if (connected) {
            syncBatches();
        }
    }

    @Override
    public void onResponse(ServerResponse response) {
        // Cleared first, for every status, so a new sync can start after any reply.
        requestInProgress = false;
        syncScheduled = false;
        Logger.debug("PIOBatReqM oARR" + response.getResponse());

        // Only 200 and 202 take the success branch; every other code takes the failure branch,
        // which also deletes the batch.
        if (response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED ||
                response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            onBatchDeleteAfterSuccess(currentBatch);
        } else {
            onBatchDeleteAfterFailure(currentBatch);
        }

    }

    /**
     * Initialises the providers that buildEventsJson reads the client and user ids from, then
     * registers for EventStore callbacks such as onEventTracked.
     */
    @Override
    public void init(Context context) {
        super.init(context);
        DeviceDataProvider.INSTANCE.init(context);
        UserIdentity.INSTANCE.init(context);

        EventStore.INSTANCE.addObserver(this);
    }

    @Override
    public void onEventTracked(AnalyticsEvent event) {
        Logger.verbose("PIOBatReqM oET " + event);
        if (event == null) {
            Logger.verbose("PIOBatReqM oET event null");
            return;
        }
        // Only events with a non-empty name trigger a sync, and the three app-open names are
        // compared ignoring case.
        String eventType = event.getName();
        Logger.verbose("PIOBatReqM oET " + eventType);
        // App open events are not synced on tracking
        if (!TextUtils.isEmpty(eventType) && !eventType.equalsIgnoreCase("$ExplicitAppOpen") && !eventType.equalsIgnoreCase("$PushAppOpen") && !eventType.equalsIgnoreCase("$DeepLinkAppOpen")) {
            scheduleSync();
        }
    }

    /**
     * Overridable; a null result makes syncBatch drop the batch.
     */
    protected String getSyncUrl() {
        return ConfigManager.INSTANCE.buildUrl(ConfigKey.TYPE_BATCH);
    }

    void syncBatches() {
        Logger.verbose("PIOBatReqM sB");
        // Offline, nothing is sent and syncScheduled is left as it is; onConnectivityChanged calls
        // this again once connected.
        if (!ConnectivityChecker.INSTANCE.isConnected()) {
            requestInProgress = false;
            return;
        }
        if (EventStore.INSTANCE.hasEvents()) {
            Logger.verbose("PIOBatReqM sB Events available for sync");
            // While a request is in flight this only asks for a later run, and scheduleSync skips
            // that when one is already pending.
            if (!requestInProgress) {
                Logger.debug("PIOBatReqM sB Request now in progress");
                requestInProgress = true;
                InAppResponse nextBatch = EventStore.INSTANCE.getNextBatch();
                if (nextBatch != null) {
                    long count = nextBatch.getCount();
                    // Example: with a maximum of 50, a batch counting 51 is deleted unsent, while
                    // one counting 50 is sent.
                    if (count > ConfigManager.INSTANCE.getMaxBatchCount()) {
                        requestInProgress = false;
                        syncScheduled = false;
                        onBatchDeleteAfterFailure(nextBatch);
                    } else {
                        Logger.verbose("PIOBatReqM sB Sync Batch");
                        syncBatch(nextBatch);
                    }
                } else {
                    // No next batch although the store reported events; the flags are reset so a
                    // later tracked event can schedule again.
                    requestInProgress = false;
                    syncScheduled = false;
                }
            } else {
                scheduleSync();
            }
        } else {
            requestInProgress = false;
            syncScheduled = false;
        }

    }
}
