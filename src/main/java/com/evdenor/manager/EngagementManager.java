/*
 * Tracks engagement and conversion events by building query-string payloads from provider context
 * data and stored identifiers, then passing them to EngagementRequestManager. Each asynchronous
 * result is routed back to the caller's callback through a generated request label. Identifiers
 * taken from notification intents and from link-resolution responses are kept in Preferences, so
 * they outlast a single call and feed later payloads. The populate methods refill the shared
 * contextParams map, and buildPayload then merges into and serializes that same map, so the two
 * must run in that order. Deep-link intents are resolved with a GET through HttpRequestManager,
 * and its JSON response stores identifiers and either reaches a registered listener or opens the
 * returned link.
 */
package com.evdenor.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The String-based onSuccess/onFailure handle the link request started in processUrl. The
 * ServerResponse-based ones handle responses to tracking requests sent through requestManager.
 */
class EngagementManager implements util.CrashReportListener, EventListener {
    /**
     * Created lazily by getInstance, so the Context passed on the first call is the one kept and
     * later contexts are ignored.
     */
    private static EngagementManager instance;
    private Context context;
    private Preferences preferences;
    private EngagementRequestManager requestManager;
    /**
     * Holds the parameters of the most recent request only. Every populate call clears it, and
     * buildPayload adds its own keys before serializing it.
     */
    private HashMap<String, String> contextParams = new HashMap<>();
    private List<RequestParamsProvider> contextProviders = new CopyOnWriteArrayList<>();
    private List<callback.EngagementCallback> listeners = new CopyOnWriteArrayList<>();
    /**
     * Pending per-request callbacks, keyed by labels that start with "engagement" or "conversion".
     * Each entry is removed when its response arrives, so it fires at most once.
     */
    private HashMap<String, callback.EngagementCallback> engagementCallbacks = new HashMap<>();
    private HashMap<String, api.ConversionListener> conversionListeners = new HashMap<>();
    /**
     * Keyed by the "_ei_" query value of a resolved link, which onSuccess(String) matches against
     * the "_ei_" in the response JSON.
     */
    private HashMap<String, api.DeepLinkListener> deepLinkListeners = new HashMap<>();
    private HttpRequestManager linkHandler;

    private EngagementManager(Context context) {
        this.context = context;
        preferences = new Preferences(context);
        // The list is always empty for a new instance, so the two providers are added exactly once
        // per instance.
        if (contextProviders.isEmpty()) {
            addContextProviders();
        }
        requestManager = EngagementRequestManager.getInstance(context);
        // Registering here makes every tracking response come back through
        // onSuccess/onFailure(ServerResponse).
        requestManager.addListener(this);
        linkHandler = HttpRequestManager.getInstance(context);
    }

    static EngagementManager getInstance(Context context) {
        if (instance == null) {
            instance = new EngagementManager(context);
        }
        return instance;
    }

    // Populate common context data
    void populateContext(int eventType, Map<String, String> params, boolean isEmailConversion, boolean isPushConversion) {
        dl.Logger.debug("PIOEngM pCD");
        if (contextParams != null) {
            contextParams.clear();
        } else {
            contextParams = new HashMap<>();
        }
        dl.Logger.debug("PIOEngM pCD dumping contexts..");
        for (RequestParamsProvider contextProvider : contextProviders) {
            // The flag picks which request type the providers are asked for; email conversions
            // still use CONVERSION.
            Map<String, String> contextData = isPushConversion ? contextProvider.getContextData(RequestType.PUSH_CONVERSION) : contextProvider.getContextData(RequestType.CONVERSION);
            if (contextData != null) {
                PushUtils.logMap(contextData);
                contextParams.putAll(contextData);
            }
        }
        String eventLabel = getTypeLabel(eventType);
        // The label, request id, engagement id and notification type come from Preferences as they
        // stand. conversion_type may be null when eventType has no label.
        if (isEmailConversion) {
            contextParams.put("conversion_type", eventLabel);

            contextParams.put("_ri_", getRequestId());
            contextParams.put("_ei_", getEngagementId());
            contextParams.put("_nt_", getNotificationType());
        }
        // Add any additional params provided
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (!contextParams.containsKey(entry.getKey())) {
                    contextParams.put(entry.getKey(), entry.getValue());
                }
            }
        }
        PushUtils.logMap(contextParams);
    }

    // Populate the context data for engagement
    void populateEngagementContext() {
        if (contextParams != null) {
            // Clear any previous context values
            contextParams.clear();
        }
        dl.Logger.debug("PIOEngM pED dumping contexts..");
        for (RequestParamsProvider contextProvider : contextProviders) {
            Map<String, String> contextData = contextProvider.getContextData(RequestType.ENGAGEMENT);
            if (contextData != null) {
                PushUtils.logMap(contextData);
                contextParams.putAll(contextData);
            }
        }
        // Add the stored bi and ci values
        dl.Logger.debug("PIOEngM pED " + getBi() + getCi());
        contextParams.put("bi", getBi());
        contextParams.put("ci", getCi());

        // Clear the stored bi and ci values
        setBi(null);
        setCi(null);
    }

    // Send engagement request to the server
    void trackEngagement(int eventType, String label, String payload, Map<String, String> params, callback.EngagementCallback listener) {
        dl.ConfigKey requestType;
        String extraData;
        if (eventType == 1) {
            populateEngagementContext();
            requestType = dl.ConfigKey.TYPE_ENGAGEMENT;
        } else {
            boolean isEmailConversion = false;
            if (!TextUtils.isEmpty(getRequestId()) && !TextUtils.isEmpty(getEngagementId())) {
                isEmailConversion = true;
            }
            requestType = isEmailConversion ? dl.ConfigKey.TYPE_EMAIL_CONVERSION : dl.ConfigKey.TYPE_CONVERSION;
            populateContext(eventType, params, isEmailConversion, false);
        }

        // label is passed as the push id, replacing the stored one when it is non-empty. payload
        // becomes the "m" value only when eventType is 6.
        extraData = buildPayload(eventType, label, payload, requestType == dl.ConfigKey.TYPE_EMAIL_CONVERSION);
        dl.Logger.debug("PIOEngM tE extra: " + extraData);
        // An empty payload means buildPayload found no identifier with analytics disabled, so the
        // failure is reported without any network call.
        if (TextUtils.isEmpty(extraData)) {
            if (listener != null) {
                listener.onFailure("Engagement ID not available");
            }
            return;
        }

        Map<String, String> request = new HashMap<>();
        request.put("payload", extraData);
        if (listener != null) {
            // Add request unique id as HTTP Request ID
            String reqId = "engagement" + UUID.randomUUID().toString();
            engagementCallbacks.put(reqId, listener);
            request.put("httpRequestExtraData", reqId);
        }
        dl.Logger.info("[PIOEngagement] Tracking engagement with type: " + getTypeLabel(eventType));
        requestManager.sendRequest(request, requestType);
    }

    // Send a conversion request to the server
    void trackConversion(api.ConversionEvent event, api.ConversionListener listener) {
        if (listener == null) {
            dl.Logger.debug("PIOConversionListener instance cannot be null");
            return;
        }
        if (event == null) {
            dl.Logger.debug("Invalid instance of PIOConversionEvent");
            listener.onFailure(new Exception("Invalid instance of PIOConversionEvent"));
            return;
        }
        int conversionType = event.getConversionType();
        if (conversionType != 3 && conversionType != 7) {
            dl.Logger.debug("Invalid conversion type");
            listener.onFailure(new Exception("Invalid conversion type"));
            return;
        }
        String orderId = event.getOrderId();
        double orderTotal = event.getOrderTotal();
        if (TextUtils.isEmpty(orderId)) {
            listener.onFailure(new Exception("Invalid order Id"));
            return;
        }
        if (orderTotal <= 0) {
            listener.onFailure(new Exception("Invalid order amount"));
            return;
        }

        int quantity = event.getOrderQuantity();
        // The map returned by getProperties receives the three order keys. The populateContext
        // precedence still lets provider values replace them.
        Map<String, String> extraParams = event.getProperties();
        if (extraParams == null) {
            extraParams = new HashMap<>();
        }
        extraParams.put("orderId", orderId);
        extraParams.put("orderQty", String.valueOf(quantity));
        // String.valueOf on a double always includes a decimal part, for example 25 becomes
        // "25.0".
        extraParams.put("orderTotal", String.valueOf(orderTotal));

        // Add request unique id as HTTP Request ID
        String reqId = "conversion" + UUID.randomUUID().toString();
        // The listener is registered before the payload is built, so the early exit below must
        // remove it again to avoid leaving a callback that never fires.
        conversionListeners.put(reqId, listener);
        populateContext(conversionType, extraParams, false, true);
        // With a null label, buildPayload falls back to the stored push id and adds "ei" and "m",
        // because this is not an email conversion.
        String pushData = buildPayload(conversionType, null, null, false);
        // Disabled analytics cancels the request even when a payload could be built.
        if (TextUtils.isEmpty(pushData) || !NotificationSettings.INSTANCE.isAnalyticsEnabled()) {
            conversionListeners.remove(reqId);
            listener.onFailure(new Exception("Engagement ID not available"));
            return;
        }

        Map<String, String> request = new HashMap<>();
        request.put("httpRequestExtraData", reqId);
        request.put("payload", pushData);
        dl.Logger.verbose("[PIOEngagement] Tracking engagement with type: " + getTypeLabel(conversionType) + " and push payload: " + pushData);
        // For this key the request manager moves the payload into the URL query.
        requestManager.sendRequest(request, dl.ConfigKey.TYPE_PUSH_CONVERSION);
    }

    /**
     * All stored engagement state is cleared first, so identifiers from an earlier link click are
     * not mixed with this notification's id. The same id is also stored as the notification type,
     * and the device time is saved with a timezone offset.
     */
    void storeEngagementFromIntent(Intent intent) {
        if (intent != null && intent.hasExtra(EvdeNorManager.eiKey)) {
            clearEngagementState();
            String ei = intent.getStringExtra(EvdeNorManager.eiKey);
            storeEngagementId(ei);
            setNotificationType(ei);
            String timestamp = PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
            setTimestamp(timestamp);
            dl.Logger.debug("PIOEngM sEK Stored ei: " + ei + ", at device time: " + timestamp);
        }
    }

    /**
     * Only URIs whose path contains "/pub/acc" are resolved. The listener is stored only when the
     * link carries a non-empty "_ei_". Otherwise the response opens the link directly.
     */
    void handleDeepLinkIntent(Intent intent, api.DeepLinkListener listener) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        dl.Logger.info("PIOEngM tEC uri: " + data);
        if (data != null) {
            String path = data.getPath();
            dl.Logger.info("PIOEngM tEC uri path: " + path);
            if (!TextUtils.isEmpty(path)) {
                if (path.contains("/pub/acc")) {
                    if (listener != null) {
                        String ei = data.getQueryParameter("_ei_");
                        if (!TextUtils.isEmpty(ei)) {
                            deepLinkListeners.put(ei, listener);
                        }
                    }
                    processUrl(data.toString());
                }
            }
        }
    }

    @Override
    public void onSuccess(String data) {
        dl.Logger.debug("PIOEngM RsysLinkReq oS " + data);
        if (linkHandler != null) {
            linkHandler.removeListener(this);
        }
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(data);
            String ei = PushUtils.getOptString(jsonObject, "_ei_");
            String ri = PushUtils.getOptString(jsonObject, "_ri_");
            dl.Logger.debug("PIOEngM oS ri: " + ri + ", ei: " + ei + ", nt: " + getNotificationType());
            // max-age is always stored, as -1 when the response lacks it.
            long maxAge = jsonObject.optLong("max-age", -1);
            setMaxAge(maxAge);
            dl.Logger.debug("PIOEngM oS Max-age :" + maxAge);

            // Ids are stored only as a pair. Clearing the notification type then marks the stored
            // state as coming from a link rather than a notification.
            if (!TextUtils.isEmpty(ei) && !TextUtils.isEmpty(ri)) {

                boolean engagementIdStored = setEngagementId(ei);
                boolean requestIdStored = setRequestId(ri);
                dl.Logger.debug("PIOEngM oS res1: " + engagementIdStored + ", res2: " + requestIdStored);
                // Clear the notification type
                setNotificationType(null);
                // Store the timestamp of the interaction
                String timestamp = PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
                setTimestamp(timestamp);
                dl.Logger.debug("PIOEngM oS TimeStamp : " + getTimestamp());
            }

            String deeplink = PushUtils.getOptString(jsonObject, "mobileDeepLinkUrl");
            String weblink = PushUtils.getOptString(jsonObject, "webLinkUrl");

            dl.Logger.debug("PIOEngM oS Deeplink: " + deeplink + ", Weblink: " + weblink);

            if (!TextUtils.isEmpty(ei)) {
                // remove makes each deep-link listener single-use. With no listener for this ei,
                // the link is opened directly.
                api.DeepLinkListener listener = deepLinkListeners.remove(ei);
                if (listener != null) {
                    listener.onDeepLink(deeplink, weblink);
                } else {
                    openUrl(deeplink, weblink);
                }
            } else {
                openUrl(deeplink, weblink);
            }
        } catch (Exception e) {
            dl.Logger.debug("PIOEngM oS error parsing E2A JSON");
            dl.Logger.info("PIOEngM oS " + e.getMessage());
        }
    }

    @Override
    public void onFailure(String error) {
        dl.Logger.debug("PIOEngM RsysLinkReq oF " + error);
        if (linkHandler != null) {
            linkHandler.removeListener(this);
        }
    }

    void processUrl(String link) {
        // The listener is added before the request is sent so the response cannot arrive
        // unobserved. Both String callbacks remove it again.
        linkHandler.addListener(this);
        linkHandler.requestGet(link);
    }

    // Clear the stored engagement values
    void clearEngagementState() {
        dl.Logger.debug("PIOEngM eEC Clearing values for ei, _ri_, _ei_, nt, max-age, ts");
        preferences.remove("evdenor_eid");
        preferences.remove("_ets_");
        preferences.remove("max-age");
        preferences.remove("_ei_");
        preferences.remove("_ri_");
        preferences.remove("_nt_");
    }

    // Returns the engagement id retrieved from the server
    String getEngagementId() {
        dl.Logger.debug("PIOEngM gEEI _ei_: " + preferences.getString("_ei_"));
        return preferences.getString("_ei_");
    }

    // Returns the request id
    String getRequestId() {
        dl.Logger.debug("PIOEngM gERI _ri_: " + preferences.getString("_ri_"));
        return preferences.getString("_ri_");
    }

    // Implementation of event listener
    @Override
    public void onSuccess(ServerResponse result) {
        dl.Logger.debug("PIOEngM oS " + result.getStatusCode());
        dl.Logger.info("[PIOEngagement] Engagement tracked successfully.");

        String requestId = result.getLabel();
        if (!TextUtils.isEmpty(requestId)) {
            if (requestId.startsWith("engagement")) {
                notifyEngagement(true, requestId, null);
            } else if (requestId.startsWith("conversion")) {
                notifyConversion(true, requestId, null);
                return;
            }
        }
        if (listeners != null) {
            for (callback.EngagementCallback listener : listeners) {
                listener.onSuccess();
            }
        }
    }

    // handle failure responses
    @Override
    public void onFailure(ServerResponse response) {
        dl.Logger.debug("PIOEngM oF " + response.getResponse());
        dl.Logger.info("[PIOEngagement] Engagement tracking failed. Error: " + response.getResponse());

        String requestId = response.getLabel();
        if (!TextUtils.isEmpty(requestId)) {
            if (requestId.startsWith("engagement")) {
                notifyEngagement(false, requestId, response.getResponse());
            } else if (requestId.startsWith("conversion")) {
                notifyConversion(false, requestId, response.getResponse());
                return;
            }
        }

        if (listeners != null) {
            for (callback.EngagementCallback listener : listeners) {
                listener.onFailure(response.getResponse());
            }
        }
    }

    // Returns the stored push id
    String getPushEid() {
        return preferences.getString("evdenor_eid");
    }

    // Store the max age returned by the server
    void setMaxAge(long maxAge) {
        preferences.putLong("max-age", maxAge);
    }

    // Returns the max age of the the latest interaction
    long getMaxAge() {
        // -1 is returned when no max-age has been stored.
        return preferences.getLong("max-age", -1);
    }

    // Store the latest engagement timestamp
    void setTimestamp(String timestamp) {
        preferences.putString("_ets_", timestamp);
    }

    // returns the timestamp of the latest interaction
    String getTimestamp() {
        return preferences.getString("_ets_");
    }

    void setBi(String bi) {
        preferences.putString("bi", bi);
    }

    void setCi(String ci) {
        preferences.putString("ci", ci);
    }

    // Store the notification type
    void setNotificationType(String type) {
        preferences.putString("_nt_", type);
    }

    String getBi() {
        return preferences.getString("bi");
    }

    String getCi() {
        return preferences.getString("ci");
    }

    // Returns the stored notification type
    String getNotificationType() {
        return preferences.getString("_nt_");
    }

    /**
     * The return value is whatever Preferences reports for the write, and onSuccess(String) only
     * logs it.
     */
    protected boolean setEngagementId(String ei) {
        return preferences.putString("_ei_", ei);
    }

    protected boolean setRequestId(String ri) {
        return preferences.putString("_ri_", ri);
    }

    /**
     * Order matters, because populateContext merges with putAll, so DeviceDataProvider values
     * replace ConfigManager values on shared keys.
     */
    private void addContextProviders() {
        if (context == null) {
            dl.Logger.error("PIOEngM rCP Context missing.. call init");
            return;
        }
        // Add context providers
        contextProviders.add(ConfigManager.INSTANCE);
        contextProviders.add(DeviceDataProvider.INSTANCE);
    }

    // Return the string label corresponding to the eventType code
    private String getTypeLabel(int eventType) {
        switch (eventType) {
            case 3:
                return "iap";
            case 1:
                return "launch";
            case 4:
                return "premium";
            case 5:
                return "social";
            case 6:
                return "other";
            case 7:
                return "purchase";
            case 8:
                return "like";
            case 9:
                return "save";
            case 10:
                return "review";
            case 11:
                return "view_in_ar";
            case 12:
                return "more_like_this";
            case 13:
                return "complete_the_look";
            default:
                return null;

        }
    }

    // Build the engagement/conversion url params
    private String buildPayload(int eventType, String pushId, String extraParams, boolean isEmailConversion) {
        Map<String, String> params = new HashMap<>();
        // Add optional parameters label and payload
        if (TextUtils.isEmpty(pushId)) {
            // Fetch the push id from the preferences
            pushId = getPushEid();
        }

        if (!NotificationSettings.INSTANCE.isAnalyticsEnabled() && TextUtils.isEmpty(pushId) && TextUtils.isEmpty(getRequestId()) && TextUtils.isEmpty(getEngagementId())) {
            dl.Logger.debug("PIOEngM bE " + (isEmailConversion ? "conversion" : "engagement") + "not reported. '_ei_/_ri_/ei' missing");
            dl.Logger.info("[PIOEngagement] Engagement tracking failed. Error: Engagement ID not available to report the conversion.");
            return null;
        }

        // Add the push id (ei)
        if (!isEmailConversion) {
            if (!TextUtils.isEmpty(pushId)) {
                params.put("ei", pushId);
            }
            if (eventType == 6 && !TextUtils.isEmpty(extraParams)) {
                params.put("m", extraParams);
            } else {
                params.put("m", getTypeLabel(eventType));
            }
        }

        if (contextParams != null) {
            contextParams.putAll(params);
        }
        return PushUtils.buildQueryString(contextParams, isEmailConversion);
    }

    /**
     * Unknown labels are ignored, and remove ensures a callback fires at most once.
     */
    private void notifyEngagement(boolean isSuccess, String requestId, String message) {
        callback.EngagementCallback listener;
        if (engagementCallbacks != null) {
            listener = engagementCallbacks.remove(requestId);
            if (listener != null) {
                if (isSuccess) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(message);
                }
            }
        }
    }

    /**
     * The listener is dropped after one notification; a failure wraps the server message in an
     * Exception.
     */
    private void notifyConversion(boolean isSuccess, String requestId, String message) {
        if (conversionListeners != null && conversionListeners.containsKey(requestId)) {
            api.ConversionListener listener = conversionListeners.remove(requestId);
            if (listener != null) {
                if (isSuccess) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(new Exception(message));
                }
            }
        }
    }

    // Save the evdenor_eid to the preferences
    private void storeEngagementId(String ei) {
        if (!TextUtils.isEmpty(ei)) {
            preferences.putString("evdenor_eid", ei);
        }
    }

    // Open the provided link
    private void openUrl(String deeplink, String weblink) {
        String link = null;
        if (!TextUtils.isEmpty(deeplink)) {
            link = deeplink;
        } else if (!TextUtils.isEmpty(weblink)) {
            link = weblink;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            if (!TextUtils.isEmpty(deeplink)) {
                intent.setPackage(context.getPackageName());
                intent.putExtra("evdeNorLaunchSource", "deeplink");
            }
            // NEW_TASK allows starting from a non-Activity context, and SINGLE_TOP with CLEAR_TOP
            // reuses an existing instance of the target activity instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anf) {
            dl.Logger.debug("Incorrect URI: " + link);
            dl.Logger.debug("PIOEngM oU " + anf.getMessage());
            if (!TextUtils.isEmpty(deeplink) && !TextUtils.isEmpty(weblink)) {
                dl.Logger.debug("PIOEngM oU attempting to open " + weblink);
                openUrl(null, weblink);
            }
        } catch (Exception e) {
            dl.Logger.debug("PIOEngM oU " + e.getMessage());
        }
    }
}
