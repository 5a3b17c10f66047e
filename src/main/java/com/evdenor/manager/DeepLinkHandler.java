/*
 * Resolves a URL from a notification into a deep link or web link and either hands the result to
 * registered listeners or opens it directly. handleUrl resets the per-request fields, then sends a
 * URI with a non-http scheme straight on, or passes an http(s) URL to resolveWebUrl. resolveWebUrl
 * fetches it with a GET through HttpRequestManager only if its path is one of two fixed paths. The
 * JSON response then arrives in onSuccess or onFailure. The stored "executeRsysWebUrl" flag picks
 * the outcome each time: when set, listeners get onResolved or onError; when clear, the link is
 * opened with a VIEW intent.
 */
package com.evdenor.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import util.CrashReportListener;
import util.DeepLinkListener;
import dl.Logger;

public class DeepLinkHandler implements CrashReportListener {

    private static DeepLinkHandler instance;
    private Context context;
    private Preferences preferences;

    /**
     * Copy-on-write, so a listener added while notifyListeners is looping does not disturb the
     * loop.
     */
    private List<DeepLinkListener> listeners;

    /**
     * These four fields are shared between handleUrl and the asynchronous HTTP callbacks. A second
     * handleUrl before the first response arrives overwrites them, and listeners then see the
     * newer requested URL.
     */
    private String requestedUrl;
    private String mobileDeepLinkUrl;
    private String webLinkUrl;
    private String errorMessage;


    private DeepLinkHandler(Context ctx) {
        this.context = ctx;
        preferences = new Preferences(context);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
    }

    /**
     * Registers itself with the shared HttpRequestManager before sending the GET, so the response
     * reaches onSuccess or onFailure. Any other URL is either reported as an error or opened
     * unchanged, depending on the flag.
     */
    private void resolveWebUrl(String url) {
        if (isPubWebUrl(url)) {
            Logger.debug("PIORHH fDFWU Resolving pub-web url: " + url);
            HttpRequestManager.getInstance(context).addListener(this);
            HttpRequestManager.getInstance(context).requestGet(url);
        } else {
            Logger.debug("PIORHH fDFWU " + url + " is not a Responsys pub-web Url");
            errorMessage = url + " is not a pub-web url";
            if(isRsysWebUrlEnabled()) {
                notifyListeners(false);
            } else {
                openUrlInBrowser(url);
            }
        }
    }

    public static DeepLinkHandler getInstance(Context context) {
        if (instance == null) {
            instance = new DeepLinkHandler(context);
        }
        return instance;
    }

    private boolean isCustomUri(String customUri) {
        Uri uri = Uri.parse(customUri);
        if (null == uri) {
            return false;
        }
        String scheme = uri.getScheme();
        Logger.debug("PIORHH iCU uri: " + uri + ", scheme: " + scheme);
        // http and https scheme type should be resolved using Responys pub url
        return !TextUtils.isEmpty(scheme) &&
                !"http".equalsIgnoreCase(scheme) &&
                !"https".equalsIgnoreCase(scheme);
    }

    /**
     * The whole path must equal one of the two values, ignoring case. "/PUB/PCC" matches, but
     * "/pub/pcc/" with a trailing slash or "/pub/pcc/x" does not.
     */
    private boolean isPubWebUrl(String url) {
        Uri uri = Uri.parse(url);
        Logger.debug("PIORHH iPWU url: " + url);
        if (null == uri) {
            return false;
        }
        String path = uri.getPath();
        Logger.debug("PIORHH iPWU url path: " + path);
        if (TextUtils.isEmpty(path)) return false;

        return ("/pub/pacc".equalsIgnoreCase(path) ||
                "/pub/pcc".equalsIgnoreCase(path));
    }

    /**
     * On success each listener gets the requested URL and both resolved links, either of which may
     * be null. On failure it gets the requested URL and the current errorMessage.
     */
    private void notifyListeners(boolean success) {
        Logger.info("PIORHH nL success: " + success);
        if(listeners == null) {
            Logger.error("PIORHH nL call init first");
            return;
        }
        Logger.info("PIORHH nL listener count: " + listeners.size());
        for (DeepLinkListener listener : listeners) {
            Logger.info("PIORHH nL listener: " + listener);
            if (success) {
                listener.onResolved(requestedUrl, mobileDeepLinkUrl, webLinkUrl);
            } else {
                listener.onError(requestedUrl, errorMessage);
            }
        }
    }

    @Override
    public void onSuccess(String payload) {
        // Removed first because HttpRequestManager delivers every response to every registered
        // listener, so staying registered would route later unrelated responses here.
        HttpRequestManager.getInstance(context).removeListener(this);
        if (TextUtils.isEmpty(payload)) {
            Logger.debug("PIORHH oS empty response received");
            errorMessage = "Empty Response Payload";
            // When the flag is clear, an empty response produces nothing: no callback and no
            // browser launch.
            if(isRsysWebUrlEnabled()) {
                notifyListeners(false);
            }
            return;
        }
        try {
            JSONObject respObj = new JSONObject(payload);
            mobileDeepLinkUrl = PushUtils.getOptString(respObj, "mobileDeepLinkUrl");
            webLinkUrl = PushUtils.getOptString(respObj, "webLinkUrl");
            Logger.info("PIORHH oS Deeplink: " + mobileDeepLinkUrl + ", Weblink: " + webLinkUrl);

            if (isRsysWebUrlEnabled()) {
                notifyListeners(true);
            } else {
                // The mobile deep link wins over the web link. If both are empty, nothing is
                // opened.
                if (!TextUtils.isEmpty(mobileDeepLinkUrl)) {
                    openUrlInBrowser(mobileDeepLinkUrl);
                } else if (!TextUtils.isEmpty(webLinkUrl)) {
                    openUrlInBrowser(webLinkUrl);
                }
            }

        } catch (JSONException e) {
            // Unparsable JSON is handled like a failed request, with the parser's message as the
            // error.
            e.printStackTrace();
            errorMessage = e.getMessage();
            if(isRsysWebUrlEnabled()) {
                notifyListeners(false);
            }
        }
    }

    @Override
    public void onFailure(String error) {
        Logger.debug("PIORHH oF reason: " + error);
        // Same unregistering as in onSuccess. The error text from the HTTP layer is passed on
        // unchanged as errorMessage.
        HttpRequestManager.getInstance(context).removeListener(this);

        errorMessage = error;
        if(isRsysWebUrlEnabled()) {
            notifyListeners(false);
        }
    }


    /**
     * Handles Responsys Weblink and Custom Uris received in a Notification Payload
     */
    public void handleUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Logger.error("PIORHH fDFWU Url is empty");
            return;
        }

        // Stored before branching so every listener callback for this call reports the URL as
        // given, with no links left from an earlier request.
        requestedUrl = url;
        mobileDeepLinkUrl = null;
        webLinkUrl = null;
        if (isCustomUri(url)) {
            Logger.debug("PIORHH fDUFW custom uri: " + url);
            if (isRsysWebUrlEnabled()) {
                notifyListeners(true);
            } else {
                openUrlInBrowser(url);
            }
        } else {
            Logger.debug("PIORHH fDUFW non-custom uri: " + url);
            // Trigger a request
            resolveWebUrl(url);
        }
    }

    /**
     * True sends results to listeners; false opens links directly. The value when never set
     * depends on Preferences.getBoolean.
     */
    boolean isRsysWebUrlEnabled() {
        return preferences.getBoolean("executeRsysWebUrl");
    }

    public void openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // setFlags replaces any earlier flags. NEW_TASK lets the start work from a context that is
        // not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Logger.error("Incorrect Custom URI link: " + url);
            Logger.debug("PIORHH oU No application found to handle " + url);
            Logger.debug("PIORHH oU " + ex.getMessage());
        }
    }

    /**
     * Register a listener for Weblink/Custom Uri resolution responses
     */
    void addListener(DeepLinkListener listener) {
        if (listener == null || listeners == null) {
            Logger.info("PIORHH rIAMHL listener not added");
            return;
        }

        // Duplicates are found with equals, so the same listener registered twice is notified
        // once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        } else {
            Logger.info("PIORHH rIAMHL " + listener + " is already registered");
        }
    }

    /**
     * Sets whether Weblinks and Custom Uris are handed to the registered listeners
     * instead of being opened directly
     */
    void setRsysWebUrlEnabled(boolean isRsysWeblink) {
        preferences.putBoolean("executeRsysWebUrl", isRsysWeblink);
    }
}
