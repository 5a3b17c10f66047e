/*
 * Keeps message-center inbox messages in two local tables, InboxMessage and FormLink, and serves
 * inbox, rich-content and engagement requests from them. A tracked app-open event calls
 * fetchMessages. It fetches only when the feature is enabled and the stored fetch times allow it.
 * Server results come back through onSuccess and onFailure: a JSON-object body is treated as a
 * message list and stored, and any other body is passed to the waiting rich-content callback.
 * Inbox reads go straight to the database and answer the callback synchronously. Display
 * engagements are collected between startEngagementSession and stopEngagementSession, while open
 * engagements are sent at once.
 */
package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.evdenor.manager.exception.PIOMCMessageException;
import com.evdenor.manager.exception.PIOMCRichContentException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dl.EngagementType;
import dl.InboxListener;
import dl.Logger;
import dl.MessageCenterListener;
import dl.RichContentListener;

class MessageCenterManager implements EventListener, EventStore.ConfigObserver {

    /**
     * Lazily created singleton; the Context passed on the first getInstance call is the one it
     * keeps.
     */
    private static MessageCenterManager instance;

    private Context context;
    private MessageCenterRequest apiClient;
    /**
     * Rich-content callbacks still waiting for an answer, keyed by message id. getRichContent adds
     * them and notifyRichContent removes them.
     */
    private HashMap<String, RichContentListener> richContentCallbacks;
    private Preferences preferences;
    private List<MessageCenterListener> listeners;
    /**
     * Display engagements recorded during the current session, keyed by message id. A message
     * shown twice keeps only its latest timestamp.
     */
    private Map<String, MessageCenterEngagement> engagements;
    /**
     * Whether startEngagementSession has been called without a matching stopEngagementSession.
     */
    private boolean sessionOpen;
    private AtomicInteger requestCounter;

    /**
     * Preference keys for the last fetch time, the enabled flag and the next fetch time the server
     * allows.
     */
    private static final String KEY_MODIFIED_SINCE = "modifiedSince";
    static final String KEY_MESSAGECENTER_ENABLED = "messageCenterEnabled";
    private static final String KEY_NEXT_REQUEST_TIME = "next_req_time";

    /**
     * Sets this object as the request client's listener so fetch results reach onSuccess and
     * onFailure. It also registers with EventStore so app-open events reach onEventTracked.
     */
    private MessageCenterManager(Context context) {
        this.context = context;
        preferences = new Preferences(context);
        requestCounter = new AtomicInteger();
        requestCounter.set(0);
        apiClient = new MessageCenterRequest();
        apiClient.init(this.context);
        apiClient.setListener(this);

        richContentCallbacks = new HashMap<>();
        listeners = new CopyOnWriteArrayList<>();

        engagements = new HashMap<>();
        sessionOpen = false;

        EventStore.INSTANCE.addObserver(this);
    }

    /**
     * Any Context passed after the first call is ignored.
     */
    public static MessageCenterManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageCenterManager(context);
        }
        return instance;
    }

    private boolean isTimeToFetch() {

        Date modifiedSinceTS = getModifiedSince();
        Date currentDT = new Date();

        Logger.debug("PIOMCM iTFF modifiedSince: " + modifiedSinceTS + " | currentDT: " + currentDT);
        Logger.debug("PIOMCM iTFF nextRequestTS: " + getNextRequestTime() + " | currentDT: " + currentDT);

        // More than 24 hours since the last fetch: clear the next request time and fetch again
        if (PushUtils.getDuration(modifiedSinceTS, currentDT, TimeUnit.HOURS) > 24) {
            // The stored next request time is cleared as well, so it cannot hold back later
            // fetches once this one is made.
            saveNextRequestTime(null);
            return true;
        }

        // Within 24 hours, a fetch is allowed when no next request time is stored, or it cannot be
        // parsed, or compareDates with now returns a negative value.
        Date nextRequestDate = getNextRequestTime();
        return nextRequestDate == null || PushUtils.compareDates(nextRequestDate, currentDT) < 0;
    }

    // Date last modified
    private void saveModifiedSince(String lastFetchTS) {
        // Passing null clears the value; resetFetchState does this.
        preferences.putString(KEY_MODIFIED_SINCE, lastFetchTS);
    }

    /**
     * Returns null when nothing is stored or the stored text does not match the pattern, so
     * callers must handle a null date.
     */
    Date getModifiedSince() {
        String modifiedSinceTS = preferences.getString(KEY_MODIFIED_SINCE);
        Logger.debug("PIOMCM gLRTS modifiedSince: " + modifiedSinceTS);
        if (TextUtils.isEmpty(modifiedSinceTS)) {
            return null;
        }
        try {
            return PushUtils.parseDate(modifiedSinceTS,
                    "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        } catch (ParseException e) {
            Logger.info("PIOMCM gLRTS " + e.getMessage());
        }
        return null;
    }


    // Next request time
    private void saveNextRequestTime(String nextRequestTS) {
        // Stores the server's next_req_time after handleMessagesResponse has replaced a trailing Z
        // with +00:00. A null value removes the limit.
        Logger.debug("PIOMCM sNRTS nextRequestTS: " + nextRequestTS);
        Logger.debug("[PIOMessageCenter] Current date : " + PushUtils.getCurrentTimestamp() + " MessageCenter messages will be next fetched on date: " + nextRequestTS);
        preferences.putString(KEY_NEXT_REQUEST_TIME, nextRequestTS);
    }

    /**
     * Returns null when nothing is stored or the text cannot be parsed; isTimeToFetch then allows
     * a fetch.
     */
    private Date getNextRequestTime() {
        String nextRequestTS = preferences.getString(KEY_NEXT_REQUEST_TIME);
        Logger.debug("PIOMCM gNRTS nextRequestTS: " + nextRequestTS);
        if (TextUtils.isEmpty(nextRequestTS)) {
            return null;
        }
        try {
            return PushUtils.parseDate(nextRequestTS,
                    "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        } catch (ParseException e) {
            Logger.info("PIOMCM gNRTS " + e.getMessage());
        }
        return null;
    }

    /**
     * The order of checks matters: expired rows are deleted even when the fetch time has not come
     * yet, but not while the feature is disabled. The tag sent is always the same fixed value.
     */
    void fetchMessages() {
        Logger.debug("PIOMCM fM fetching messages ");
        String tag = "ORCL_RI_ALL";
        Logger.info("[PIOMessageCenter] Fetch messages for MessageCenter: " + tag);
        if (!isMessageCenterEnabled()) {
            Logger.info("PIOMCM fM Message Center feature is disabled");
            Logger.info("[PIOMessageCenter] Fetch  MessageCenter messages failed. "+
                     "Error: "+"Message Center not enabled. "+
                     "Call setMessageCenterEnabled to fetch the messages.");
            return;
        }
        deleteExpiredMessages();
        if (!isTimeToFetch()) {
            Logger.info("PIOMCM fM Skipping fetch...");
            Logger.info("[PIOMessageCenter] Not making messages fetch request. "+
                     "Error: "+"Nextfetch time is not reached.");
            return;
        }
        apiClient.fetchMessages(tag);
    }

    /**
     * Answers from the local database only and makes no network request. A null callback throws
     * unchecked. If the enabled flag has never been stored, the feature is switched on here.
     */
    void getInboxMessages(String messageCenterName, InboxListener callback) {
        Logger.info("[PIOMessageCenter] Fetch messages for MessageCenter: " +
        messageCenterName);
        if (callback == null) {
            throw sneakyThrow(new PIOMCMessageException("Callback for Message Center is missing"));
        }
        if (preferences != null && !preferences.contains(KEY_MESSAGECENTER_ENABLED)) {
            setMessageCenterEnabled(true);
        }
        UserIdentity.INSTANCE.init(context);
        DeviceDataProvider.INSTANCE.init(context);

        String userId = UserIdentity.INSTANCE.getUserId();
        String deviceId = DeviceDataProvider.INSTANCE.getDeviceId();

        // Keeps rows with no expiry_ts or a future one. With a user id, the filter is user_id =
        // that id. Without one, it is rows with no user and the current device; a null device id
        // becomes the text 'null'. Every value goes through sqlEscapeString.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM InboxMessage WHERE ");
        sb.append("((expiry_ts IS NULL OR expiry_ts = '') OR datetime('now') < datetime(expiry_ts)) AND ");
        if (!TextUtils.isEmpty(userId)) {
            sb.append("user_id = " + DatabaseUtils.sqlEscapeString(userId) + " AND ");
        } else {
            sb.append("(user_id IS NULL OR user_id = '') AND ");
            sb.append("device_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(deviceId)) + " AND ");
        }
        // An empty or null name falls back to "Primary", and that name is also the one reported to
        // the callback.
        if (TextUtils.isEmpty(messageCenterName)) {
            messageCenterName = "Primary";
        }
        sb.append("message_center_name = " + DatabaseUtils.sqlEscapeString(messageCenterName));

        // A null result from the helper is reported as an error; an empty list is reported as
        // success with no messages.
        List<ContentValues> rows = EvdeNorDatabaseHelper.getInstance(context)
                .queryRawRows(sb.toString());


        if (rows != null) {
            callback.onInboxSuccess(messageCenterName, parseMessages(rows));
        } else {
            callback.onInboxError(messageCenterName, ResponseError.ERROR_INVALID_RESPONSE_STATUS);
        }
    }

    /**
     * A null callback throws unchecked. The rich content arrives later through onSuccess or
     * onFailure, keyed by the response label.
     */
    void getRichContent(String messageID, RichContentListener callback) {
        if (callback == null) {
            throw sneakyThrow(new PIOMCRichContentException("Callback for Rich Content is missing"));
        }

        // Registered before the lookup, keyed by message id, and released once it is called. A
        // second request for the same id replaces the earlier callback. If no FormLink row exists,
        // nothing is fetched and the callback is never called.
        richContentCallbacks.put(messageID, callback);

        // An empty form_link throws after the callback has been stored, so it stays in the map
        // until a later result for the same id arrives.
        ContentValues row = EvdeNorDatabaseHelper.getInstance(context)
                .queryRowByColumn("FormLink", "messageID", messageID);

        if (row != null) {

            String formLink = row.getAsString("form_link");
            Logger.debug("PIOMCM fRCFM formlink: " + formLink);
            if (!TextUtils.isEmpty(formLink)) {
                apiClient.fetchRichContent(messageID, formLink);
            } else {
                throw sneakyThrow(new PIOMCRichContentException("Rich-content unavailable for this message"));
            }
        }
    }

    /**
     * Clearing the fetch times first means the next fetchMessages is not held back by a stored
     * next request time.
     */
    void clearMessages() {
        Logger.info("PIOMCM rMC Clearing db related to messages");
        Logger.info("[PIOMessageCenter] Removed all MessageCenter messages.");
        resetFetchState();
        EvdeNorDatabaseHelper.getInstance(context).deleteAllRows("InboxMessage");
        EvdeNorDatabaseHelper.getInstance(context).deleteAllRows("FormLink");
    }

    /**
     * Removes both stored timestamps, so isTimeToFetch allows the next fetch.
     */
    void resetFetchState() {
        saveNextRequestTime(null);
        saveModifiedSince(null);
    }

    void setMessageCenterEnabled(boolean enabled) {
        // Messages are cleared only when disabling and putBoolean returns true.
        if (preferences.putBoolean(KEY_MESSAGECENTER_ENABLED, enabled)) {
            if (!enabled) {
                clearMessages();
            }
        }
        Logger.info("[PIOMessageCenter] MessageCenter enabled: " + enabled);
    }

    boolean isMessageCenterEnabled() {
        return preferences.getBoolean(KEY_MESSAGECENTER_ENABLED);
    }


    /**
     * Handles both message-list and rich-content results. The label is compared with the API key
     * for message lists and used as the message id for rich content.
     */
    @Override
    public void onSuccess(ServerResponse response) {

        Logger.debug("PIOMCM oS response: " + response);
        Logger.info("[PIOMessageCenter] Fetch MessageCenter messages succeeded.");

        boolean isMessagesResponse = false;

        // Any body that parses as a JSON object is treated as a message list; an array or plain
        // text is treated as rich content.
        try {
            JSONObject jObject = new JSONObject(response.getResponse());
            isMessagesResponse = true;
        } catch (JSONException ex) {
            // It is not a valid JSON Object. Currently, this case will be for rich message response.
        }

        if (isMessagesResponse) {
            Logger.debug("PIOMCM oS Message Inbox messages received successfully");
            Logger.info("[PIOMessageCenter] Response received for fetching messages, response: " + response.getResponse());

            // The fetch time is saved before the API key check in handleMessagesResponse, so it is
            // stored even when the messages are then ignored.
            String lastFetchTS = PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            saveModifiedSince(lastFetchTS);

            handleMessagesResponse(response.getResponse(), lastFetchTS, response.getLabel());
        } else {
            Logger.info("[PIOMessageCenter] Fetch rich content for inbox message succeeded.");
            notifyRichContent(true, response.getLabel(), response.getResponse(), null);
        }
    }

    /**
     * Every failure is reported to the rich-content callback whose message id matches the label. A
     * failed message fetch has no such callback, so it is only logged.
     */
    @Override
    public void onFailure(ServerResponse response) {
        Logger.debug("PIOMCM oF Error while getting messages");
        // Null when the body is empty, is not a JSON object, or has no status field.
        String status = parseErrorStatus(response.getResponse());
        Logger.debug("PIOMCM oF Reason: " + status + response.getLabel());
        ResponseError error = ResponseError.ERROR_INVALID_RESPONSE_STATUS;
        error.setMessage(status);
        notifyRichContent(false, response.getLabel(), null, error);
        if (!TextUtils.isEmpty(response.getLabel())) {
            Logger.info("[PIOMessageCenter] Fetch MessageCenter messages failed, "+
             "Error: " + error);
        }
    }


    // Message Handling
    private void handleMessagesResponse(String response, String ts, String requestApiKey) {

        // Messages are stored only when the label and the configured API key are both non-empty
        // and equal, ignoring case. For example, label "ABC" and key "abc" match.
        Logger.debug("PIOMCM sM request apiKey: " + requestApiKey);
        String localApiKey = ConfigManager.INSTANCE.getApiKey();
        Logger.debug("PIOMCM sM local apiKey: " + localApiKey);

        if (TextUtils.isEmpty(requestApiKey) || TextUtils.isEmpty(localApiKey)
                || !requestApiKey.equalsIgnoreCase(localApiKey)) {
            Logger.debug("PIOMCM sM Message received for different apiKey.. ignoring this message");
            return;
        }

        Logger.debug("PIOMCM sM Parse json");

        if (TextUtils.isEmpty(response)) {
            return;
        }

        logInChunks(response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            // The next request time is saved even when it is missing, which clears any earlier
            // limit. A value such as ...T10:00:00Z becomes ...T10:00:00+00:00 to match the parse
            // pattern.
            String nextRequestTS = PushUtils.getOptString(jsonObject, "next_req_time");
            if (!TextUtils.isEmpty(nextRequestTS)) {
                nextRequestTS = nextRequestTS.replaceAll("Z$", "+00:00");
            }
            saveNextRequestTime(nextRequestTS);

            JSONArray messageList = jsonObject.optJSONArray("messages");

            List<String> messageCenterNames;
            boolean shouldNotifyListeners = false;
            // Collects each message center name once, so listeners get one entry per center even
            // when a center has many messages.
            messageCenterNames = new CopyOnWriteArrayList<>();

            if (messageList != null) {
                for (int index = 0; index < messageList.length(); index++) {
                    JSONObject messageObject = messageList.optJSONObject(index);

                    String iconURL = PushUtils.getOptString(messageObject, "icon_url");
                    String richMessageURL = PushUtils.getOptString(messageObject, "richmessage_url");
                    String formLink = PushUtils.getOptString(messageObject, "form_link");

                    String subject = PushUtils.getOptString(messageObject, "subject");
                    String deeplink = PushUtils.getOptString(messageObject, "deeplink_url");
                    String richMessageHtml = PushUtils.getOptString(messageObject, "richmessage_html");
                    String messageID = PushUtils.getOptString(messageObject, "id");
                    String body = PushUtils.getOptString(messageObject, "message");
                    String messageCenterName = PushUtils.getOptString(messageObject, "message_center_name");
                    String deviceId = PushUtils.getOptString(messageObject, "device_id");
                    String userId = PushUtils.getOptString(messageObject, "user_id");

                    String sentDate = PushUtils.getOptString(messageObject, "sent_ts");
                    if (!TextUtils.isEmpty(sentDate)) {
                        sentDate = sentDate.replaceAll("Z$", "+00:00");
                    }
                    String expiryDate = PushUtils.getOptString(messageObject, "expiry_ts");
                    if (!TextUtils.isEmpty(expiryDate)) {
                        expiryDate = expiryDate.replaceAll("Z$", "+00:00");
                    }

                    ContentValues values = new ContentValues();
                    values.put("icon_url", iconURL);
                    values.put("richmessage_url", richMessageURL);
                    values.put("subject", subject);
                    values.put("expiry_ts", expiryDate);
                    values.put("deeplink_url", deeplink);
                    values.put("richmessage_html", richMessageHtml);
                    values.put("id", messageID);
                    values.put("sent_ts", sentDate);
                    values.put("message", body);
                    values.put("message_center_name", messageCenterName);
                    values.put("device_id", deviceId);
                    values.put("user_id", userId);

                    // Populate the message center expiry time in the db
                    values.put("expiry_datetime",
                            addDays(ts, 15));

                    // ts is the fetch time. An inbox row expires 15 days after it and its FormLink
                    // row 30 days after it, and deleteExpiredMessages compares against these
                    // values.
                    values.put("fetch_datetime", ts);
                    EvdeNorDatabaseHelper.getInstance(context).insertRow("InboxMessage", values);

                    // A new ContentValues is needed because the FormLink table has different
                    // columns; every message gets a FormLink row, even when form_link is empty.
                    values = new ContentValues();
                    values.put("messageID", messageID);
                    values.put("form_link", formLink);
                    // Populate the rich content expiry time in the db
                    values.put("expiry_datetime",
                            addDays(ts, 30));

                    EvdeNorDatabaseHelper.getInstance(context).insertRow("FormLink", values);

                    // Distinct names are kept in the order they first appear.
                    if (!messageCenterNames.contains(messageCenterName)) {
                        messageCenterNames.add(messageCenterName);
                    }

                    shouldNotifyListeners = true;
                }
            }
            if (shouldNotifyListeners) {
                // Something in the db has changed. Let listeners know
                if (!messageCenterNames.isEmpty()) {
                    notifyListeners(messageCenterNames);
                }
            }

        } catch (JSONException | SQLiteException e) {
            // A JSON or database error ends the loop. Rows inserted before it stay stored, and
            // listeners are not notified.
            Logger.debug("PIOMCM sM " + e.getMessage());
        }
    }

    /**
     * Each listener gets the same list of center names whose messages were just stored.
     */
    private void notifyListeners(List<String> messageCenterNames) {
        if (!listeners.isEmpty()) {
            for (MessageCenterListener listener : listeners) {
                listener.onMessagesUpdated(messageCenterNames);
            }
        }
    }

    /**
     * The callback is removed before it is called, so each request is answered at most once, and
     * results with no waiting callback are dropped.
     */
    private void notifyRichContent(boolean isSuccess, String messageId, String content, ResponseError error) {


        if (richContentCallbacks != null && richContentCallbacks.size() > 0) {
            RichContentListener callback = richContentCallbacks.remove(messageId);
            if (callback != null) {
                if (isSuccess) {
                    callback.onRichContentLoaded(messageId, content);
                } else {
                    callback.onRichContentError(messageId, error);
                }

            }
        }
    }

    /**
     * Null and already-registered listeners are ignored, so each listener is notified once per
     * update.
     */
    void addListener(MessageCenterListener listener) {
        if (listener == null) {
            Logger.debug("PIOMCM aMCUL Listener is null");
            return;
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Only the three app-open events start a fetch, and only after ConfigManager reports that it
     * is configured. fetchMessages still applies its own enabled and timing checks.
     */
    @Override
    public void onEventTracked(AnalyticsEvent event) {

        Logger.debug("PIOMCM oET " + event);
        if (ConfigManager.INSTANCE.isConfigured() && event != null) {

            String eventName = event.getName();
            switch (eventName) {
                case "$PushAppOpen":
                case "$DeepLinkAppOpen":
                case "$ExplicitAppOpen":
                    fetchMessages();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null when the map is null or empty, or when building the JSON fails. Otherwise it
     * returns an object with "di", "os" set to Android and "events"; each event carries "ei"
     * (message id), "usr" and "raisedAt". The engagement type is not written into the payload.
     */
    private String buildEngagementPayload(Map<String, MessageCenterEngagement> engagements) {
        JSONObject json = new JSONObject();
        if (engagements == null || engagements.size() <= 0) {
            return null;
        }

        try {
            json.put("di", DeviceDataProvider.INSTANCE.getDeviceId());
            json.put("os", "Android");

            JSONArray events = new JSONArray();


            for (Map.Entry<String, MessageCenterEngagement> engagementEntry : engagements.entrySet()) {
                JSONObject engagementObj = new JSONObject();
                MessageCenterEngagement engagement = engagementEntry.getValue();
                engagementObj.put("ei", engagement.getEngagementId());
                engagementObj.put("usr", engagement.getUserId());
                engagementObj.put("raisedAt", engagement.getEventTimeStamp());

                events.put(engagementObj);
            }

            json.put("events", events);

        } catch (JSONException e) {
            Logger.info("PIOMCM bE Error :: " + e.getMessage());
            return null;
        }
        return json.toString();

    }

    /**
     * All collected display engagements go out in one MSG_DISPLAY request. The map is cleared even
     * when there was nothing to send.
     */
    private void flushEngagements() {
        Logger.info("PIOMCM fMCE Flushing recorded events for engagement tracking");
        Map<String, String> params = new HashMap<>();
        String payload = buildEngagementPayload(engagements);
        if (payload != null) {
            params.put("payload", payload);
            apiClient.trackEngagement(EngagementType.MSG_DISPLAY, params);
        } else {
            Logger.info("[PIOMessageCenter] "+
            "No MessageCenter engagements to sync.");
        }
        engagements.clear();
    }

    /**
     * Throws unchecked if a session is already open. Displays recorded before the session started
     * are dropped here.
     */
    void startEngagementSession() {
        Logger.info( "PIOMCM sSfMCET Starting session for message center engagement tracking" );
        if ( sessionOpen ) {
            Logger.info( "A session for message center track event is already open; Call onMessageCenterViewFinished first" );
            throw sneakyThrow(new PIOMCMessageException("There is already a session ongoing, please call onMessageCenterViewFinished before starting another onMessageCenterViewVisible"));
        }

        sessionOpen = true;
        engagements.clear();
    }

    /**
     * Throws unchecked when no session is open. Otherwise it closes the session and sends what was
     * collected.
     */
    void stopEngagementSession() {
        Logger.info("PIOMCM sSfMCET Stopping session for message center engagement tracking");
        if (!sessionOpen) {
            throw sneakyThrow(new PIOMCMessageException("Please call on onMessageCenterViewVisible before calling onMessageCenterViewFinished"));
        }
        sessionOpen = false;

        flushEngagements();
    }

    /**
     * Open engagements skip the session and are sent right away.
     */
    void trackMessageOpen(String messageId) {
        // Validate if messageId string is not empty
        if (TextUtils.isEmpty(messageId)) {
            Logger.info("MessageId for tracking is null; Please provide a valid messageId for tracking");
            Logger.info("[PIOMessageCenter] messageId is empty, "+
             "MessageCenter engagement cannot be tracked");
            return;
        }
        recordOpenEngagement(messageId);
    }

    void trackDisplay(String messageId) {

        // Validate if messageId string is not empty
        if (TextUtils.isEmpty(messageId)) {
            Logger.debug("Invalid messageId");
            Logger.info("[PIOMessageCenter] messageId is empty, "+
             "MessageCenter engagement cannot be tracked");
            return;
        }
        // sessionOpen is not checked here. A display recorded outside a session is kept until the
        // next start clears it or the next stop sends it.
        MessageCenterEngagement engagement = new MessageCenterEngagement();
        engagement.setEngagementId(messageId);
        engagement.setUserId(UserIdentity.INSTANCE.getUserId());
        engagement.setType(EngagementType.MSG_DISPLAY);
        engagement.setEventTimeStamp(PushUtils.formatDateUtc(new Date(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));

        Logger.info("[PIOMessageCenter] "+
                "MessageCenter display engagements tracked: " + engagement);
        // A later display of the same id replaces the earlier entry.
        engagements.put(messageId, engagement);
    }

    /**
     * Builds a one-entry payload in the same format as display engagements and sends it at once as
     * MSG_OPEN.
     */
    private void recordOpenEngagement(String messageId) {
        MessageCenterEngagement engagement = new MessageCenterEngagement();
        engagement.setEngagementId(messageId);
        engagement.setEventTimeStamp(PushUtils.formatDateUtc(new Date(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        engagement.setUserId(UserIdentity.INSTANCE.getUserId());

        // A local map, so the session's display engagements are not touched.
        Map<String, MessageCenterEngagement> engagements = new HashMap<>();
        engagements.put(messageId, engagement);

        String payload = buildEngagementPayload(engagements);
        Logger.info("[PIOMessageCenter] "+
                "MessageCenter open engagement tracked: " + payload);
        if (payload != null) {
            Map<String, String> params = new HashMap<>();
            params.put("payload", payload);
            apiClient.trackEngagement(EngagementType.MSG_OPEN, params);
        }
    }

    // DB
    private List<MessageCenterMessage> parseMessages(List<ContentValues> rows) {
        // Turns stored rows into message objects, in the order the query returned them.
        MessageCenterMessage message;

        List<MessageCenterMessage> messages = new ArrayList<>();
        for (ContentValues values : rows) {
            message = new MessageCenterMessage();
            message.setId(values.getAsString("id"));
            message.setDeeplinkUrl(values.getAsString("deeplink_url"));
            message.setIconUrl(values.getAsString("icon_url"));
            message.setMessage(values.getAsString("message"));
            message.setSubject(values.getAsString("subject"));
            message.setMessageCenterName(values.getAsString("message_center_name"));
            message.setRichMessageUrl(values.getAsString("richmessage_url"));
            // A bad expiry_ts skips parsing of sent_ts for that row. The message is still added,
            // without those timestamps.
            try {
                String expiryTS = values.getAsString("expiry_ts");
                if (!TextUtils.isEmpty(expiryTS)) {
                    message.setExpiryTimestamp(PushUtils.parseDate(expiryTS,
                            "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
                }
                String sentTS = values.getAsString("sent_ts");
                if (!TextUtils.isEmpty(sentTS)) {
                    message.setSentTimestamp(PushUtils.parseDate(sentTS,
                            "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            messages.add(message);
        }
        return messages;
    }

    /**
     * Any error while parsing is swallowed, and null is returned.
     */
    private String parseErrorStatus(String response) {

        String status = null;
        if (!TextUtils.isEmpty(response)) {
            logInChunks(response);
            try {
                JSONObject object = new JSONObject(response);
                status = PushUtils.getOptString(object, "status");
            } catch (Exception e) {
            }
        }
        return status;
    }


    /**
     * Splits long text for logging. For example, 2500 characters are logged as pieces of 1000,
     * 1000 and 500.
     */
    private void logInChunks(String text) {

        final int chunkSize = 1000;
        if (!TextUtils.isEmpty(text)) {
            for (int index = 0; index < text.length(); index += chunkSize) {
                Logger.debug(text.substring(index, Math.min(text.length(), index + chunkSize)));
            }
        }
    }

    /**
     * Deletes by expiry_datetime, the 15 or 30 days after fetch that this class sets. The server's
     * expiry_ts is applied separately, when getInboxMessages runs its query.
     */
    private void deleteExpiredMessages() {
        EvdeNorDatabaseHelper.getInstance(context)
                .deleteWithStatement("InboxMessage",
                        "DELETE FROM InboxMessage WHERE datetime('now') > datetime(expiry_datetime)");

        EvdeNorDatabaseHelper.getInstance(context)
                .deleteWithStatement("FormLink",
                        "DELETE FROM FormLink WHERE datetime('now') > datetime(expiry_datetime)");
    }

    /**
     * Parses the timestamp, adds whole calendar days and formats it back with the same pattern.
     * For example, a fetch time T with 15 gives T plus 15 days.
     */
    private String addDays(String isoUtcTimeString, int days) {

        // If parsing fails, the calendar keeps the current time, so the result counts from now
        // instead of from the given time.
        Calendar localTime = Calendar.getInstance();
        try {
            localTime.setTime(PushUtils.parseDate(isoUtcTimeString, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        localTime.add(Calendar.DATE, days);

        return PushUtils.formatDate(localTime.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast checks nothing, so the original exception is thrown as it
        // is. Call sites write throw sneakyThrow(...) so the compiler sees that the branch ends
        // there.
        throw (T) thrown;
    }
}
