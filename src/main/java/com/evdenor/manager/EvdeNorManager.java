/*
 * Builds the SDK once per process and routes calls to it. getInstance makes the single instance on
 * the application context, and start initializes the singleton parts in a fixed order, installs a
 * crash handler and registers activity tracking. Every public method after that forwards to one of
 * those parts. Callers may pass any Context, but only the application context is kept, and only
 * the first call's context counts.
 */
package com.evdenor.manager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import api.ConversionEvent;
import api.ConversionListener;
import callback.EngagementCallback;
import common.RegionCallback;
import dl.ErrorCallback;
import dl.InboxListener;
import dl.MessageCenterListener;
import dl.ResultCallback;
import dl.RichContentListener;
import kl.NotificationServiceCallback;
import kl.RegistrationCallback;
import model.PreferenceDeclaration;
import util.BadgeCallback;
import util.DeepLinkListener;

/**
 * The SDK's public entry. getInstance starts every part once, on the application context, and
 * joins them; each public method hands on to the part that does the work.
 */
public final class EvdeNorManager {

    /**
     * The intent extra that holds a push's engagement id.
     */
    public static final String eiKey = "ei";

    /**
     * Held for the life of the process once built; nothing here resets it.
     */
    private static EvdeNorManager instance;

    /**
     * The application context, passed to every part that start creates.
     */
    private final Context context;

    private EvdeNorManager(Context context) {
        this.context = context;
    }

    public static synchronized EvdeNorManager getInstance(Context context) {
        if (instance == null) {
            // Assigned before start, so a getInstance call made during start on the same thread
            // gets this instance rather than building a second one; other threads wait on the lock
            // until start is done.
            instance = new EvdeNorManager(context.getApplicationContext());
            instance.start();
        }
        return instance;
    }

    private void start() {
        // The event store and connectivity checker come first; BaseManager subclasses add
        // themselves as ConnectivityChecker listeners in init, and BaseManager reads retry and
        // timeout values from ConfigManager when it sends.
        EventStore.INSTANCE.init(context);
        ConnectivityChecker.INSTANCE.init(context);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(context, new IntentDumpReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        NotificationSettings.INSTANCE.init(context);
        DeviceDataProvider.INSTANCE.init(context);
        AppInfoTracker.INSTANCE.init(context);
        PushReceiver.INSTANCE.init(context);
        ConfigManager.INSTANCE.init(context);
        UserIdentity.INSTANCE.init(context);
        RegistrationManager.INSTANCE.init(context);
        BatchSyncManager.getInstance().init(context);
        final CrashLogger crashLogger = CrashLogger.getInstance(context);
        // The handler found now is kept and called after logging, so an app's own handler or the
        // platform default still runs and the crash proceeds as before.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Errors and other non-Exception throwables are wrapped, since handleException
                // takes an Exception.
                crashLogger.handleException(throwable instanceof Exception ? (Exception) throwable
                        : new Exception(throwable), thread);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
        // These parts are created here for their side effects; the returned instances are not
        // kept.
        InAppManager.getInstance(context);
        // PushEventHandler is added to PushHandlerRegistry so pushes handled there reach it.
        PushHandlerRegistry.INSTANCE.addListener(PushEventHandler.getInstance(context));
        EngagementManager.getInstance(context);
        BadgeManager.getInstance(context);
        RegionManager.getInstance(context);
        DeepLinkHandler.getInstance(context);
        // The cast relies on the stored context being the Application object.
        ActivityTracker.INSTANCE.register((Application) context);
    }

    // Events and configuration

    public void trackEvent(String name) {
        // Only the name is passed; no attributes are attached on this route.
        EventStore.INSTANCE.trackEvent(name);
    }

    public String getApiKey() {
        return ConfigManager.INSTANCE.getApiKey();
    }

    /**
     * Configures the SDK from a JSON file in the app's assets; the callback gets null on success.
     */
    public void configure(String configFileName, ErrorCallback callback) {
        ConfigManager.INSTANCE.loadConfigFile(configFileName, callback);
    }

    public void setUseLocation(boolean useLocation) {
        ConfigManager.INSTANCE.setUseLocation(useLocation);
    }

    public void requestLocationPermission() {
        LocationTracker.INSTANCE.requestLocationPermission();
    }

    /**
     * Categories are sent with the registration.
     */
    public void setCategories(List<String> categories) {
        // The stored list is replaced: every category. key is removed first, then each name is
        // written as true. So ["sports"] leaves only category.sports, an empty list clears all,
        // and a repeated name is stored once.
        Preferences preferences = new Preferences(context);
        preferences.removeByPrefix("category.");
        for (String category : categories) {
            preferences.putBoolean("category." + category, true);
        }
    }

    // Push service and registration

    public void setNotificationServiceCallback(NotificationServiceCallback callback) {
        RegistrationManager.INSTANCE.setNotificationServiceCallback(callback);
    }

    public void register(RegistrationCallback callback) {
        // The callback is set before register runs, so register already sees it.
        RegistrationManager.INSTANCE.setRegistrationCallback(callback);
        RegistrationManager.INSTANCE.register();
    }

    public void unregister(ResultCallback callback) {
        RegistrationManager.INSTANCE.unregister(false, callback);
    }

    /**
     * The advertising id and edti are sent with the registration; an empty one is left out.
     */
    public void setAdId(String adId) {
        NotificationSettings.INSTANCE.setAdId(adId);
    }

    public void setEdti(String edti) {
        NotificationSettings.INSTANCE.setEdti(edti);
    }

    // Engagement, conversions and links

    public void trackEngagement(int engagementType, Map<String, String> properties, EngagementCallback callback) {
        // The two nulls fill the arguments trackEngagement takes between the type and the
        // properties; this route never supplies them.
        EngagementManager.getInstance(context).trackEngagement(engagementType, null, null, properties, callback);
    }

    /**
     * With analytics on, engagements and conversions are reported without an engagement id too.
     */
    public void setAnalyticsEnabled(boolean enabled) {
        NotificationSettings.INSTANCE.setAnalyticsEnabled(enabled);
    }

    public void trackConversion(ConversionEvent event, ConversionListener listener) {
        // The listener hears the result from EngagementManager; nothing is returned here.
        EngagementManager.getInstance(context).trackConversion(event, listener);
    }

    /**
     * Keeps the engagement id of a push that opened the app.
     */
    public void trackEngagementFromIntent(Intent intent) {
        EngagementManager.getInstance(context).storeEngagementFromIntent(intent);
    }

    /**
     * Takes api.DeepLinkListener, a different type from the util.DeepLinkListener that
     * addDeepLinkListener accepts.
     */
    public void handleDeepLinkIntent(Intent intent, api.DeepLinkListener listener) {
        EngagementManager.getInstance(context).handleDeepLinkIntent(intent, listener);
    }

    public void handleUrl(String url) {
        DeepLinkHandler.getInstance(context).handleUrl(url);
    }

    public void addDeepLinkListener(DeepLinkListener listener) {
        DeepLinkHandler.getInstance(context).addListener(listener);
    }

    /**
     * With this on, weblinks and custom URIs go to the listeners instead of being opened.
     */
    public void setExecuteRsysWebUrl(boolean enabled) {
        DeepLinkHandler.getInstance(context).setRsysWebUrlEnabled(enabled);
    }

    // Notifications

    /**
     * Hands on a message from the app's Firebase messaging service.
     */
    public void handleMessage(RemoteMessage message) {
        PushReceiver.INSTANCE.handleMessage(message);
    }

    public void setNotificationSmallIcon(int resId) {
        NotificationSettings.INSTANCE.setSmallIconRes(resId);
    }

    public void setNotificationLargeIcon(int resId) {
        NotificationSettings.INSTANCE.setLargeIconRes(resId);
    }

    public void setNotificationSmallIconColor(int color) {
        NotificationSettings.INSTANCE.setSmallIconColor(color);
    }

    public void setStackNotifications(boolean stack) {
        NotificationSettings.INSTANCE.setStackNotifications(stack);
    }

    public void setRichPushDelayed(boolean delayed) {
        PushReceiver.INSTANCE.setRichPushDelayed(delayed);
    }

    public void sendDelayedRichPush() {
        PushReceiver.INSTANCE.sendDelayedRichPush();
    }

    public boolean addNotificationCategory(ButtonCategory category) {
        return PushReceiver.INSTANCE.addNotificationCategory(category);
    }

    public ButtonCategory getNotificationCategory(String name) {
        return PushReceiver.INSTANCE.getNotificationCategory(name);
    }

    public boolean deleteNotificationCategory(String name) {
        return PushReceiver.INSTANCE.deleteNotificationCategory(name);
    }

    public void clearNotificationCategories() {
        PushReceiver.INSTANCE.clearCategories();
    }

    // In-app messages

    public void setInAppMessageFetchEnabled(boolean enabled) {
        InAppManager.getInstance(context).setFetchEnabled(enabled);
    }

    public boolean setInAppMessageBannerHeight(int heightDp) {
        return InAppManager.getInstance(context).setBannerHeight(heightDp);
    }

    public void setInAppMessageStatusBarHidden(boolean hidden) {
        InAppManager.getInstance(context).setStatusBarHidden(hidden);
    }

    // Message center and badge

    public void setMessageCenterEnabled(boolean enabled) {
        MessageCenterManager.getInstance(context).setMessageCenterEnabled(enabled);
    }

    public void addMessageCenterListener(MessageCenterListener listener) {
        MessageCenterManager.getInstance(context).addListener(listener);
    }

    public void getInboxMessages(String messageCenterName, InboxListener listener) {
        MessageCenterManager.getInstance(context).getInboxMessages(messageCenterName, listener);
    }

    public void getRichContent(String messageId, RichContentListener listener) {
        MessageCenterManager.getInstance(context).getRichContent(messageId, listener);
    }

    public void onMessageCenterViewVisible() {
        // This and onMessageCenterViewFinished start and stop the message center's engagement
        // session, so they are called in pairs around the view being shown.
        MessageCenterManager.getInstance(context).startEngagementSession();
    }

    public void onMessageCenterViewFinished() {
        MessageCenterManager.getInstance(context).stopEngagementSession();
    }

    public void trackMessageCenterDisplayEngagement(String messageId) {
        MessageCenterManager.getInstance(context).trackDisplay(messageId);
    }

    public void trackMessageCenterOpenEngagement(String messageId) {
        MessageCenterManager.getInstance(context).trackMessageOpen(messageId);
    }

    public void setIsMessageCenterBadgingEnabled(boolean enabled) {
        BadgeManager.getInstance(context).setBadgingEnabled(enabled);
    }

    public void setBadgeCount(int count, boolean clearOnRead, boolean syncWithServer, BadgeCallback callback) {
        BadgeManager.getInstance(context).setBadgeCount(count, clearOnRead, syncWithServer, callback);
    }

    public int getBadgeCount() {
        // Read from BadgeManager on each call; nothing is cached here.
        return BadgeManager.getInstance(context).getBadgeCount();
    }

    // Regions

    public void onGeoRegionEntered(PushLocation geofence, RegionCallback callback) {
        // Each region method forwards to the matching RegionManager start method, entry or exit,
        // geofence or beacon, with its callback.
        RegionManager.getInstance(context).startGeofenceEntryMonitoring(geofence, callback);
    }

    public void onGeoRegionExited(PushLocation geofence, RegionCallback callback) {
        RegionManager.getInstance(context).startGeofenceExitMonitoring(geofence, callback);
    }

    public void onBeaconRegionEntered(MessageRequest beacon, RegionCallback callback) {
        RegionManager.getInstance(context).startBeaconEntryMonitoring(beacon, callback);
    }

    public void onBeaconRegionExited(MessageRequest beacon, RegionCallback callback) {
        RegionManager.getInstance(context).startBeaconExitMonitoring(beacon, callback);
    }

    // User and preferences

    public void setUserId(String userId) {
        UserIdentity.INSTANCE.setUserId(userId);
    }

    public void clearUserId() {
        UserIdentity.INSTANCE.clearUserId();
    }

    public String getUserId() {
        return UserIdentity.INSTANCE.getUserId();
    }

    public void declarePreference(String key, String label, PreferenceDeclaration.Type type) {
        PreferenceManager.INSTANCE.declarePreference(key, label, type);
    }

    public boolean setPreference(String key, Object value) {
        return PreferenceManager.INSTANCE.savePreference(key, value);
    }

    public PreferenceDeclaration getPreference(String key) {
        return PreferenceManager.INSTANCE.loadPreference(key);
    }

    public List<PreferenceDeclaration> getPreferences() {
        return PreferenceManager.INSTANCE.loadAllPreferences();
    }

    public void removePreference(String key) {
        PreferenceManager.INSTANCE.removePreference(key);
    }

    public void clearPreferences() {
        PreferenceManager.INSTANCE.clearPreferences();
    }

    // Crash logs

    public void setCrashLoggingEnabled(boolean enabled) {
        CrashLogger.getInstance(context).setCrashLoggingEnabled(enabled);
    }
}
