/*
 * Fetches in-app messages from the server, downloads each message's HTML content and stores the
 * result as event data for display. App-open events tracked through EventStore reach
 * onEventTracked, which calls fetchMessagesIfDue; that purges expired events, checks the stored
 * fetch times and asks InAppFetchRequest for messages. The message list arrives in
 * onSuccess(ServerResponse), which records the fetch time, parses the list and, for each message,
 * stores its start, end and action URI in Preferences under its event type before requesting its
 * HTML through InAppMessageRequest. onSuccess(ServerResponse, String) reads those details back by
 * event type, puts the HTML into the action URI and hands the event to PushEventHandler. A 429
 * answer starts a backoff retry through RetryWaiter and RetryRunnable.
 */
package com.evdenor.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.InAppMessage;
import dl.Logger;
import el.EventData;

public class InAppManager implements EventListener, FormResponseListener, EventStore.ConfigObserver {
    /**
     * scheduleRetry checks retryCount before RetryWaiter increments it, so with the count starting
     * at 0 a run of 429 answers gets retries at counts 0 through 5, six in all, before the check
     * fails.
     */
    private static final int MAX_RETRIES = 5;

    private Context context;

    private Preferences storage;

    private InAppFetchRequest fetchRequest;

    private InAppMessageRequest formLinkRequest;

    private static InAppManager sInstance;

    /**
     * Package-visible because RetryWaiter increments it and feeds the new value to the backoff
     * calculation.
     */
    AtomicInteger retryCount;

    private AtomicInteger counter;

    /**
     * Bound to the main looper so each RetryRunnable posted by RetryWaiter runs on the main
     * thread.
     */
    Handler mainHandler;

    /**
     * Wires both requests with this object as their listener and registers with EventStore, so
     * from here on tracked events reach onEventTracked and both fetch results come back to this
     * instance.
     */
    private InAppManager(Context context) {
        this.context = context;
        this.storage = new Preferences(context);
        retryCount = new AtomicInteger();
        retryCount.set(0);
        counter = new AtomicInteger();
        counter.set(0);
        mainHandler = new Handler(Looper.getMainLooper());
        fetchRequest = new InAppFetchRequest();
        fetchRequest.init(this.context);
        fetchRequest.setListener(this);
        formLinkRequest = new InAppMessageRequest();
        formLinkRequest.init(this.context);
        formLinkRequest.setListener(this);

        EventStore.INSTANCE.addObserver(this);
    }

    /**
     * Starts a fresh thread for each retry; RetryWaiter computes the delay there and posts the
     * real work to mainHandler. The only call in this class passes null for both arguments, so
     * RetryRunnable skips the form-link fetch and only refetches messages.
     */
    private void scheduleRetry(String formUrl, String eventType) {
        int count = retryCount.get();
        if (count <= MAX_RETRIES) {
            Thread thread = new Thread(new RetryWaiter(this, formUrl, eventType));
            thread.start();
        }
    }

    //Parse the fetched messages and request the HTML content of each one, $ExplicitAppOpen messages first.
    private void processMessages(String body) {
        // Starts empty so a null body yields no requests.
        List<InAppMessage> iamEntityList = new ArrayList<>();
        if (body != null) {
            iamEntityList = parseMessages(body);

            //Handle $ExplicitAppOpen events first
            for (InAppMessage message : iamEntityList) {
                // $ExplicitAppOpen messages are requested before the rest so their HTML requests
                // go out first.
                if (message.getEventType().equals("$ExplicitAppOpen")) {
                    fetchHtmlContent(message);
                }
            }

            //Then handle every event
            for (InAppMessage message : iamEntityList) {
                fetchHtmlContent(message);
            }
        }
    }

    /**
     * Stored as a formatted date string; null clears it, which clearFetchTimes relies on.
     */
    private void setModifiedSince(String dateStr) {
        storage.putString("iam_modifiedSince", dateStr);
    }

    /**
     * Package-visible so RetryRunnable can clear the gate before retrying; null removes any
     * restriction from the next-request time.
     */
    final void setNextRequestTime(String dateStr) {
        storage.putString("iam_next_req_time", dateStr);
    }

    /**
     * Keeps the message details that the HTML response callback needs, keyed by event type, since
     * that callback only receives the event type. Each value carries a prefix because a set has no
     * order, and onSuccess(ServerResponse, String) tells the values apart by it. Two messages with
     * the same event type share one key, so the later one replaces the earlier one's details.
     */
    private void storeEventDetails(InAppMessage iamEntity) {
        if (iamEntity != null) {
            String key = iamEntity.getEventType();
            Set<String> values = new HashSet<>();
            values.add("_startts" + iamEntity.getStartTs());
            values.add("_endts" + iamEntity.getEndTs());
            values.add("_actionuri" + iamEntity.getActionUri());
            storage.putStringSet(key, values);
        }
    }

    /**
     * Tracks $ExplicitAppOpen again through EvdeNorManager only while ActivityTracker reports the
     * app as OPEN; other event types and a backgrounded app do nothing.
     */
    private void trackAppOpen(EventData eventActionDetail) {
        if (eventActionDetail.getEventType().equals("$ExplicitAppOpen") && ActivityTracker.INSTANCE.getAppState().equals(ActivityTracker.AppState.OPEN)) {
            Logger.debug("PIOIAMM tIAM Tracking IAM: " + eventActionDetail.getEventType() + ", " + eventActionDetail.getActionUri());
            EvdeNorManager.getInstance(context).trackEvent("$ExplicitAppOpen");
        }
    }

    /**
     * The event is stored only when the action URI is non-empty and PushUtils recognises it as a
     * show-in-app URI; checkEventOverlap may return null, in which case nothing is stored.
     */
    private void handleEvent(EventData eventActionDetail) {
        Logger.debug("PIOIAMM sE");
        PushEventHandler pushEventHandler = PushEventHandler.getInstance(context);
        String uri = eventActionDetail.getActionUri();
        if (!TextUtils.isEmpty(uri)) {
            Uri parsedUri = Uri.parse(uri);
            if (PushUtils.isShowIamUri(context, parsedUri)) {
                EventData eventToStore = pushEventHandler.checkEventOverlap(eventActionDetail);
                if (null != eventToStore) {
                    pushEventHandler.storeEventData(eventToStore);
                }
            }
        }
    }

    /**
     * Package-visible so RetryRunnable can repeat a form fetch; the event type travels with the
     * request so the FormResponseListener callbacks can find the details stored under it.
     */
    final void fetchFormLink(String formUrl, String eventType) {
        Logger.warn("PIOIAMM fFLIAM formLinkUrl :" + formUrl);
        if (!TextUtils.isEmpty(formUrl)) {
            formLinkRequest.requestForm(formUrl, eventType);
        } else {
            Logger.info("[PIOInApp] Formlink URL not available to fetch the content.");
        }
    }

    /**
     * Defaults to true, so fetching is on until setFetchEnabled(false) is called.
     */
    private boolean isFetchEnabled() {
        return storage.getBoolean("inAppFetchEnabled", true);
    }

    /**
     * Returns the global instance of the InAppMessaging module, using which various In App Messaging operations can be performed.
     * This is a singleton instance of the {@link InAppManager} class, identified by its {@link InAppManager#getInstance(Context)} method.
     *
     * @param context the application context.
     * @return a reference to the global {@link InAppManager} object.
     */
    public static InAppManager getInstance(Context context) {
        // Lazily created singleton; only the context from the first call is kept and later
        // contexts are ignored.
        if (sInstance == null) {
            sInstance = new InAppManager(context);
        }
        return sInstance;
    }

    /**
     * Returns null when no time is stored, when it is empty, or when it does not match the
     * pattern.
     */
    private Date getNextRequestDate() {

        String nextRequestTime = storage.getString("iam_next_req_time");
        Logger.debug("PIOIAM gNRTS nextRequestTime: " + nextRequestTime);
        Logger.debug("[PIOInApp] Current date: " + PushUtils.getCurrentTimestamp() + " InApp messages will be next fetched on date: " + nextRequestTime);

        if (!TextUtils.isEmpty(nextRequestTime)) {
            try {
                // Same pattern that onSuccess(ServerResponse) uses when writing the fetch time;
                // parseMessages turns a trailing "Z" into "+00:00" before storing.
                return PushUtils.parseDate(nextRequestTime, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            } catch (ParseException e) {
                Logger.info("PIOIAM gNRTS " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Allows a fetch when more than 24 hours have passed since the last successful one, clearing
     * the next-request time in that case. Otherwise a fetch is allowed unless a stored
     * next-request time compares at or above now. Example: a last fetch 30 hours ago gives 30 >
     * 24, so it fetches; after exactly 24 hours the next-request time decides.
     */
    private boolean isTimeToFetch() {
        Date modifiedSinceDate = getModifiedSince();
        Date currentDT = new Date();

        Logger.debug("PIOIAMM iTFF modifiedSince: " + modifiedSinceDate + " | currentDT: " + currentDT);
        Logger.debug("PIOIAMM iTFF nextRequestTS: " + getNextRequestDate() + " | currentDT: " + currentDT);

        // Measured in whole hours by PushUtils.getDuration.
        long duration = PushUtils.getDuration(modifiedSinceDate, currentDT, TimeUnit.HOURS);
        if (duration > 24) {
            setNextRequestTime(null);
            return true;
        }

        Date nextReqTime = getNextRequestDate();
        return !(nextReqTime != null && PushUtils.compareDates(nextReqTime, currentDT) >= 0);
    }

    /**
     * The HTML content address comes from the action URI's "url" query parameter.
     */
    private String getFormLinkUrl(Uri uri) {
        String url = PushUtils.getQueryParam(uri, "url", context);
        Logger.info("PIOIAMM pFLUFAU : " + url);
        return url;
    }

    /**
     * Parses the fetched body into messages and, as a side effect, stores the server's
     * next_req_time. An empty body or one that is not a JSON object gives an empty list.
     */
    private List<InAppMessage> parseMessages(String body) {
        Logger.debug("PIOIAMM sM parseIAMMessages");
        List<InAppMessage> iamEntityList = new ArrayList<>();
        if (!TextUtils.isEmpty(body)) {
            PushUtils.logLongString(body);
            try {
                JSONObject jsonObject = new JSONObject(body);
                String nextRequestTime = PushUtils.getOptString(jsonObject, "next_req_time");
                if (!TextUtils.isEmpty(nextRequestTime)) {
                    // Only a trailing "Z" is replaced, so "…:00Z" becomes "…:00+00:00" and matches
                    // the date pattern used when the value is read back; other offsets are left as
                    // they are.
                    nextRequestTime = nextRequestTime.replaceAll("Z$", "+00:00");
                }
                // Stored even when empty, so a response without next_req_time replaces any earlier
                // gate.
                setNextRequestTime(nextRequestTime);
                JSONArray jsonArray = jsonObject.optJSONArray("event_actions");
                if (null != jsonArray) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.optJSONObject(i);
                        String id = PushUtils.getOptString(json, "ei");
                        JSONObject pEventAction = json.optJSONObject("p_event_action");

                        String eventType = PushUtils.getOptString(pEventAction, "event_type");
                        String startTs = PushUtils.getOptString(pEventAction, "start_ts");
                        if (!TextUtils.isEmpty(startTs)) {
                            startTs = startTs.replaceAll("Z$", "+00:00");
                        }
                        String endTs = PushUtils.getOptString(pEventAction, "expiry_ts");
                        if (!TextUtils.isEmpty(endTs)) {
                            endTs = endTs.replaceAll("Z$", "+00:00");
                        }
                        String actionUri = PushUtils.getOptString(pEventAction, "action_uri");
                        // Normalises the scheme before the URI is parsed and stored on the
                        // message.
                        actionUri = fixUriScheme(actionUri);

                        //Store the iamEntity into the list
                        InAppMessage iamEntity = new InAppMessage();
                        iamEntity.setId(id);
                        iamEntity.setStartTs(startTs);
                        iamEntity.setEndTs(endTs);
                        // A null URI leaves the message without an action URI.
                        if (null != actionUri) {
                            iamEntity.setActionUri(Uri.parse(actionUri));
                        }
                        iamEntity.setEventType(eventType);

                        //Adding to the list here
                        iamEntityList.add(iamEntity);
                    }
                }
            } catch (JSONException e) {
                Logger.info("PIOMCM sM " + e.getMessage());
            }
        }

        return iamEntityList;
    }

    /**
     * Fix the App schemes in case the scheme contains _
     */
    private String fixUriScheme(String actionUri) {
        // Rebuilds the scheme as "pio-" plus the app-id part when the id extracted from the scheme
        // contains "_"; host, path and query are kept. Any other scheme is rebuilt unchanged. If
        // parsing throws, including on null input, the original string is returned.
        try {
            Uri uri = Uri.parse(actionUri);
            String scheme = uri.getScheme();
            String id = PushUtils.extractSchemeAppId(scheme);
            if (!TextUtils.isEmpty(id) && id.contains("_")) {
                String appId = PushUtils.getAppIdPart(id);
                if (!TextUtils.isEmpty(appId)) {
                    scheme = "pio-" + appId;
                }
            }

            uri = uri.buildUpon().scheme(scheme).build();

            return uri.toString();

        } catch (Exception e) {
            Logger.debug("PIOIAMM pAUS Invalid uri: " + e.getMessage());
        }

        return actionUri;
    }

    /**
     * Called before every due-check in fetchMessagesIfDue, so old events go away even when the
     * fetch itself is skipped.
     */
    private void purgeExpired() {
        Logger.warn("PIOIAMM pEIAM Purging any expired messages ::");
        PushEventHandler.getInstance(context).removeExpiredAndEndedEvents();
    }

    /**
     * Details are stored before the request is sent so they are ready when the HTML response
     * arrives; a message without a "url" parameter is skipped and stores nothing.
     */
    private void fetchHtmlContent(InAppMessage iamMessage) {
        String formLinkUrl = getFormLinkUrl(iamMessage.getActionUri());
        if (!TextUtils.isEmpty(formLinkUrl)) {
            Logger.info("FormLink :: " + formLinkUrl);
            Logger.info("[PIOInApp] Fetch HTML content for InApp message, Formlink URL: " + formLinkUrl);
            storeEventDetails(iamMessage);
            fetchFormLink(formLinkUrl, iamMessage.getEventType());
        } else {
            Logger.info("[PIOInApp] HTML content URL is not available for the InApp message: " + iamMessage.toString());
        }
    }

    /**
     * Clears both times that isTimeToFetch reads.
     */
    private void clearFetchTimes() {
        setNextRequestTime(null);
        setModifiedSince(null);
    }

    /**
     * Accepts 100 to 200 inclusive: 150 is stored and the write result returned, while 99 and 201
     * are rejected with false.
     */
    boolean setBannerHeight(int height) {
        if (height < 100) {
            Logger.debug("PIOIAMM sBH Banner height cannot be less than 100dp");
            return false;
        } else if (height > 200) {
            Logger.debug("PIOIAMM sBH Banner height cannot be more than 200dp");
            return false;
        } else {
            return storage.putInt("bannerHeight", height);
        }
    }

    /**
     * Disabling also clears messages and both fetch times, so after re-enabling the next check
     * starts without any stored times.
     */
    void setFetchEnabled(boolean enabled) {
        Logger.debug("PIOIAMM sIAMFE: " + enabled);
        Logger.info("[PIOInApp] InApp messages prefetch enabled: " + enabled);

        storage.putBoolean("inAppFetchEnabled", enabled);
        if (!enabled) {
            clearMessages();
        }
    }

    /**
     * Callback for receiving the HTML content of an In-App message.
     *
     * @param data the {@link ServerResponse} object stores the response data for the particular In-App message
     *             for which the HTML Data was requested.
     */
    @Override
    public void onSuccess(ServerResponse data, String eventType) {
        // Rebuilds the event from the prefixed values stored under eventType; with no event type
        // or no stored values nothing happens.
        Logger.info("PIOIAMM oS FormlinkResp ::" + data.getResponse() + "EventType ::" + eventType);
        Logger.info("[PIOInApp] Response received for fetching HTML content for InApp message. Response: " + data.getResponse());
        EventData eventActionDetail = new EventData();
        if (null != eventType) {
            Set<String> values = storage.getStringSet(eventType);
            if (null != values && values.size() > 0) {
                List<String> eventDetails = new ArrayList<>(values);
                if (eventDetails.size() > 0) {
                    for (String eventDetail : eventDetails) {
                        Logger.debug("PIOIAMM oS eventActionDetail: " + eventDetail);

                        if (eventDetail.startsWith("_startts")) {
                            eventActionDetail.setStartTs(eventDetail.replace("_startts", ""));
                        } else if (eventDetail.startsWith("_endts")) {
                            eventActionDetail.setEndTs(eventDetail.replace("_endts", ""));
                        } else if (eventDetail.startsWith("_actionuri")) {
                            String actionUri = eventDetail.replace("_actionuri", "");
                            // Cuts the action URI just before its first "url" and appends "html="
                            // with the encoded response, so "…?url=X" becomes "…?html=<encoded
                            // HTML>" and the url parameter and everything after it are dropped.
                            actionUri = actionUri.substring(0, actionUri.indexOf("url"));
                            try {
                                // URLEncoder applies form encoding, so spaces become "+". If
                                // encoding throws, the URI is kept cut off before "url".
                                actionUri = actionUri + "html=" + URLEncoder.encode(data.getResponse(), "UTF-8");
                            } catch (Exception e) {
                                Logger.debug("PIOIAMM oS Exception: " + e.getMessage());
                            }
                            Logger.debug("PIOIAMM oS action uri: " + actionUri);
                            eventActionDetail.setActionUri(actionUri);
                        }

                    }
                }
                // The stored details are removed before the event is handled, so a second response
                // for the same event type finds nothing and does nothing.
                storage.remove(eventType);
                eventActionDetail.setEventType(eventType);
                handleEvent(eventActionDetail);
                trackAppOpen(eventActionDetail);
            }
        }
    }

    /**
     * Callback interface for notifying the In-App messaging module that the error has occurred while
     * fetching the HTML content for the corresponding In-App message.
     *
     * @param data      the {@link ServerResponse} object, which contains the error response received for the
     *                  InApp message.
     * @param eventType belongs to the particular InApp message for which the formlink fetch operation
     *                  was performed.
     */
    @Override
    public void onFailure(ServerResponse data, String eventType) {
        // Only logs; the details stored for eventType remain in Preferences and no retry is
        // scheduled.
        Logger.info("Error occurred while fetching formlink for eventType :: " + eventType + ": Error reason :: " + data.getResponse());
        Logger.info("[PIOInApp] Fetch HTML content for InApp message failed. Error: " + data.getResponse());
    }

    /**
     * Callback indicating that certain situation has occurred in the SDK that might need the app to
     * re-fetch any InApp messages. The method is expected to be invoked by the class {@link EventStore}.
     *
     * @param event the event that is responsible for triggering the intent to fetch the InApp message.
     */
    @Override
    public void onEventTracked(AnalyticsEvent event) {
        Logger.debug("PIOIAMM oET " + event);
        // Events are ignored until ConfigManager reports the SDK as configured; only the three
        // app-open events trigger a fetch check.
        if (ConfigManager.INSTANCE.isConfigured() && null != event) {
            switch (event.getName()) {
                case "$DeepLinkAppOpen":
                case "$ExplicitAppOpen":
                case "$PushAppOpen":
                    fetchMessagesIfDue();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callback interface to fetch In-App messages, received from the fetch call.
     *
     * @param data the {@link ServerResponse} object stores the response for the In-App message fetch operation.
     */
    @Override
    public void onSuccess(ServerResponse data) {
        // The body is parsed once here only as a check, so the fetch time is recorded only for a
        // body that is a valid JSON object; processMessages then parses it again.
        // InAppFetchRequest calls this for both 200 and 202 answers.
        if (null != data) {
            Logger.info("PIOIAMM oS JsonResponse for IAM Fetch :: " + data.getResponse());
            try {
                JSONObject jsonObject = new JSONObject(data.getResponse());
                setModifiedSince(PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
                Logger.info("[PIOInApp] Response received for fetching InApp messages. Response: " + data.getResponse());
                processMessages(data.getResponse());
            } catch (JSONException e) {
                Logger.debug(e.getMessage());
            }
        }
    }

    /**
     * Removes stored events through PushEventHandler and clears both fetch times, so the next
     * due-check is not held back by earlier times.
     */
    void clearMessages() {
        Logger.debug("PIOIAMM cA Clearing the IAM messages");
        Logger.info("[PIOInApp] Removed all InApp messages.");
        PushEventHandler.getInstance(context).removeExpiredEvents();
        clearFetchTimes();
    }

    /**
     * Callback interface for notifying the In-App messaging module that the error has occurred while
     * calling the In-App messaging endpoint.
     *
     * @param data the {@link ServerResponse} object, which contains the error response received for the
     *             InApp messages.
     */
    @Override
    public void onFailure(ServerResponse data) {
        // Only status 429 leads to a retry; any other failure is just logged. The retry passes no
        // form link, so RetryRunnable clears the next-request time and runs fetchMessagesIfDue
        // again.
        Logger.debug("PIOIAMM oF Error while getting messages");
        String errorReason = data.getResponse();
        Logger.debug("PIOIAMM oF Reason: " + errorReason);
        Logger.info("[PIOInApp] Fetch InApp messages failed. Error: " + errorReason);
        if (data.getStatusCode() == 429) {
            scheduleRetry(null, null);
        }
    }

    /**
     * <p>
     * Purges the expired messages and then makes a request to the {@linkplain InAppManager#fetchRequest InAppMessageFetchRequest}
     * to get the In-App messages, provided the fetch is enabled and the next fetch time has been reached.
     * <p>
     * The fetch is enabled by calling the {@link InAppManager#setFetchEnabled(boolean)} method
     * with <b>"true"</b> argument.
     */
    void fetchMessagesIfDue() {
        // Disabled fetching skips purging as well as fetching.
        if (isFetchEnabled()) {
            purgeExpired();
            // Purging happens first, so expired events are removed even when the time gate then
            // stops the fetch.
            if (!isTimeToFetch()) {
                Logger.debug("PIOIAMM fIAM Skipping fetch...");
                Logger.info("[PIOInApp] Not fetching In-App messages. Error: Next-fetch time is not reached.");
                return;
            }
            Logger.debug("PIOIAMM fIAM fetching messages ");
            Logger.info("[PIOInApp] Fetch InApp messages initiated.");
            fetchRequest.fetch();
        } else {
            Logger.debug("PIOIAMM fIAM In App Msgs fetch is disabled");
            Logger.info("[PIOInApp] Not making In-App messages fetch request as In-App fetch is not enabled or SDK not configured. Call `setInAppMessageFetchEnabled()` to fetch the In-App messages and `configure()` to configure the SDK with correct API Key and Account Token");
        }
    }

    /**
     * Defaults to 100, the lowest height setBannerHeight accepts.
     */
    public int getBannerHeight() {
        return storage.getInt("bannerHeight", 100);
    }

    /**
     * Time of the last successful fetch; null when unset, empty or unparseable.
     */
    Date getModifiedSince() {
        String modifiedSince = storage.getString("iam_modifiedSince");
        Logger.debug("PIOIAMM gMS modifiedSince: " + modifiedSince);
        if (!TextUtils.isEmpty(modifiedSince)) {
            try {
                return PushUtils.parseDate(modifiedSince, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            } catch (ParseException e) {
                Logger.info("PIOIAMM gMS " + e.getMessage());
            }
        }
        return null;
    }

    void setStatusBarHidden(boolean hidden) {
        storage.putBoolean("hide_status_bar", hidden);
    }

    /**
     * Defaults to false when never set.
     */
    public boolean isStatusBarHidden() {
        return storage.getBoolean("hide_status_bar", false);
    }

}
