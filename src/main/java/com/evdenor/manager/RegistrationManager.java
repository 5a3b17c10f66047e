/*
 * Drives device registration with a server and push service detection, held in a single enum
 * instance. init runs its body once, wiring Preferences, the request client and its listener, and
 * the provider list. Detection picks GCM when Google Play Services is available and ADM when its
 * receive permission is defined; otherwise it reports failure to the callback. register merges
 * every provider's REGISTER map and sends only when a device token exists and either the payload
 * changed or 12 hours have passed, keeping the sent payload in prefs for the next comparison.
 * Server replies arrive through onSuccess and onFailure, routed by label to the one-shot
 * registration or unregistration callback.
 */
package com.evdenor.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import dl.Logger;
import dl.ResultCallback;
import kl.NotificationServiceCallback;
import kl.RegistrationCallback;

enum RegistrationManager implements EventListener, EventStore.ConfigObserver {
    INSTANCE;

    private Context context;
    /**
     * Iteration in the populate methods works on a snapshot, so an add made during a pass neither
     * fails nor shows up in that pass. List order decides which provider wins on a duplicate key.
     */
    private List<RequestParamsProvider> providers = new CopyOnWriteArrayList<>();
    /**
     * Rebuilt by populateRegistrationData on each register call, then compared with the saved
     * payload.
     */
    private HashMap<String, String> registrationData = new HashMap<>();
    private HashMap<String, String> unregistrationData = new HashMap<>();
    private RegistrationRequestManager requestClient;
    private RegistrationCallback registrationCallback;
    private ResultCallback unregistrationCallback;
    private Preferences prefs;
    private NotificationServiceCallback notificationServiceCallback;
    private RetryReceiver retryReceiver;
    private boolean detectionDone;

    /**
     * Elapsed time since the last successful registration, in whole hours by integer division. For
     * example, 13 hours is 46800000 ms, /1000 = 46800, /3600 = 13, so registration is due; 11 h 59
     * min gives 11 and is not due. A missing timestamp reads as 0, which makes it due.
     */
    private boolean			isRegistrationDue() {

        long diff =  (System.currentTimeMillis() - prefs.getLong
                ("last_registration_time_in_millis", 0)) / 1000 / 3600;

        Logger.verbose("PIORegM iTFR diff: " + diff);

        return diff >= 12;
    }

    /**
     * Each callback hears one result only: it is cleared after delivery. With no callback set, the
     * result is dropped.
     */
    private void notifyRegistrationResult(boolean isSuccess, String message) {
        if (registrationCallback == null)
            return;

        if (isSuccess)
            registrationCallback.onSuccess();
        else
            registrationCallback.onFailure(message);
        clearRegistrationCallback();
    }

    /**
     * Same one-shot rule as notifyRegistrationResult, applied to the unregistration callback.
     */
    private void notifyUnregistrationResult(boolean isSuccess, String message) {
        if (unregistrationCallback == null)
            return;

        if (isSuccess)
            unregistrationCallback.onSuccess();
        else
            unregistrationCallback.onFailure(message);

        unregistrationCallback = null;
    }


    /**
     * Does nothing until detectNotificationService has stored a service name. For any detected
     * service it installs a fresh retry receiver, filtered by action and by this package name as
     * category. Only GCM gets a registration job here.
     */
    private void registerWithNotificationService() {
        String senderId = ConfigManager.INSTANCE.getProjectId();
        String notificationService = ConfigManager.INSTANCE.getNotificationService();

        if (TextUtils.isEmpty(notificationService)) {
            Logger.verbose("PIORegM rWNS No supported notification service was detected, skipping registration.");
            return;
        } else {
            Logger.verbose(String
                    .format("PIORegM rWNS Registering device with '%s' servers...", notificationService));
        }

        // The receiver of an earlier call is replaced, so one receiver handles each retry.
        if (retryReceiver != null) {
            context.unregisterReceiver(retryReceiver);
        }
        retryReceiver = new RetryReceiver();
        IntentFilter filter = new IntentFilter("com.evdenor.manager.push.intent.RETRY");
        filter.addCategory(context.getPackageName());
        context.registerReceiver(retryReceiver, filter);

        if ("GCM".equalsIgnoreCase(notificationService)) {
            Intent newIntent = new Intent(context, PIOGCMRegistrationIntentService.class);
            newIntent.putExtra("sender", senderId);
            // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags. The
            // PendingIntent wraps an empty Intent and reaches the service as the app extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                newIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            } else {
                newIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
            }

            ConfigManager.INSTANCE.setProjectId(senderId);
            // The work is enqueued under job id 5000. Initialising DeviceDataProvider afterwards
            // lets the device id be logged, creating the id if none is stored yet.
            JobIntentService.enqueueWork(context, PIOGCMRegistrationIntentService.class, 5000, newIntent);

            DeviceDataProvider deviceDataProvider = DeviceDataProvider.INSTANCE;
            deviceDataProvider.init(context);
            Logger.info("PIORegM rWNS Your EvdeNor Device ID is: " + deviceDataProvider.getDeviceId());
        }
    }

    private boolean hasSavedPayload() {
        return prefs.contains("registration_request_payload");
    }

    /**
     * Checks run in order and stop at the first hit. Google Play Services returning SUCCESS
     * selects GCM, and a defined ADM receive permission selects ADM; either choice is stored in
     * ConfigManager and reported to the callback if one is set. If neither is found, the callback
     * gets a bundle with the Play Services result code and ADM set to 1.
     */
    private void detectNotificationService(){
        Logger.debug("PIORegM dNS Detecting notification service...");
        int gcm = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        Logger.verbose("PIORegM dNS gcm " + gcm);
        if (gcm == ConnectionResult.SUCCESS) {
            Logger.debug("PIORegM dNS Google Play Services found");
            ConfigManager.INSTANCE.setNotificationService("GCM");
            if (notificationServiceCallback != null) {
                notificationServiceCallback.onServiceDetected("GCM");
            }
            return;
        } else {
            Logger.warn("PIORegM dNS Google Play services library not found: " + gcm);
        }

        Logger.warn("PIORegM dNS Google Play services not found. Trying ADM.");

        try {
            context.getPackageManager()
                    .getPermissionInfo("com.amazon.device.messaging.permission.RECEIVE", 0);
            Logger.debug("PIORegM dNS Device has 'com.amazon.device.messaging.permission.RECEIVE' permission defined, using ADM for notification service.");
            ConfigManager.INSTANCE.setNotificationService("ADM");
            if (notificationServiceCallback != null) {
                notificationServiceCallback.onServiceDetected("ADM");
            }
            return;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("PIORegM dNS ADM not found.");
        }

        Logger.warn("PIORegM dNS Device supports no known notification services.");
        if (notificationServiceCallback != null) {
            Bundle bundle = buildErrorBundle(gcm, 1);
            notificationServiceCallback.onServiceUnavailable(bundle);
        }
    }

    private boolean savePayload(String payload){
        return prefs.putString("registration_request_payload", payload);
    }

    private void clearRegistrationCallback() {
        registrationCallback = null;
    }

    private Bundle buildErrorBundle(int gcm, int adm) {
        Bundle bundle = new Bundle();
        // do not add the gcm key on devices without play services
        if (gcm != -999) {
            bundle.putInt("GCM", gcm);
        }
        bundle.putInt("ADM", adm);
        return bundle;
    }

    private String getSavedPayload() {
        return prefs.getString("registration_request_payload");
    }

    /**
     * The saved payload's coordinates come first and the current ones second. With a saved
     * position, the distance in metres is compared with 500: at equal longitude, a latitude move
     * of 0.003 degrees is about 333 m and counts as unchanged, while 0.005 is about 556 m and
     * counts as changed. A current position with no saved one counts as changed, and neither
     * counts as unchanged.
     */
    private boolean hasLocationChanged(String oldLatitude, String oldLongitude, String newLatitude, String newLongitude) {
        Logger.verbose("PIORegM hLC oLat: " + oldLatitude);
        Logger.verbose("PIORegM hLC nLat: " + newLatitude);
        Logger.verbose("PIORegM hLC oLng: " + oldLongitude);
        Logger.verbose("PIORegM hLC nLng: " + newLongitude);

        if (!TextUtils.isEmpty(oldLatitude) && !TextUtils.isEmpty(oldLongitude)) {
            double lat1 = Double.parseDouble(oldLatitude);
            double lon1 = Double.parseDouble(oldLongitude);
            // A missing current coordinate makes parseDouble throw NullPointerException, which
            // hasRegistrationPayloadChanged catches and treats as a change.
            double lat2 = Double.parseDouble(newLatitude);
            double lon2 = Double.parseDouble(newLongitude);

            float[] results = new float[4];
            try {
                Location.distanceBetween(lat1, lon1, lat2, lon2, results);
                float distance = results[0];
                Logger.verbose("PIORegM hLC Location change distance: " + distance + "m");
                return distance >= 500;
            } catch (IllegalArgumentException e) {
                Logger.verbose("PIORegM hLC " + e.getMessage());
                return true;
            }
        } else if (!TextUtils.isEmpty(newLatitude) && !TextUtils.isEmpty(newLongitude) ){
            Logger.verbose("PIORegM hLC Possible location change");
            return true;
        } else {
            Logger.verbose("PIORegM hLC Unable to determine location change");
            return false;
        }
    }

    /**
     * Any JSONException while reading the saved payload, or a NullPointerException during the
     * comparison, counts as a change, so registration goes ahead.
     */
    private boolean hasRegistrationPayloadChanged() {
        HashMap<String, String> currRegistration;
        HashMap<String, String> prevRegistration;

        try {

            // Copied so the removals below leave registrationData intact for the send in register.
            currRegistration = new HashMap<>(registrationData);
            String prevRequestJsonString = getSavedPayload();
            if (TextUtils.isEmpty(prevRequestJsonString)) {
                Logger.verbose("PIORegM hRPC No previous request payload found");
                return true;
            }
            prevRegistration = PushUtils.jsonToMap(prevRequestJsonString);

            /*
             * Remove the location data from both maps so that location changes are judged by
             * distance, which is checked below.
             */
            String oldLatitude = currRegistration.remove("lat");
            String oldLongitude = currRegistration.remove("lon");
            currRegistration.remove("alt");
            currRegistration.remove("acc");
            currRegistration.remove("lt");
            String newLatitude = prevRegistration.remove("lat");
            String newLongitude = prevRegistration.remove("lon");
            prevRegistration.remove("alt");
            prevRegistration.remove("acc");
            prevRegistration.remove("lt");

            // newLatitude and newLongitude hold the saved values and oldLatitude and oldLongitude
            // the current ones, passed in that order. Every remaining key must match exactly.
            boolean hasDiffLocation = hasLocationChanged(newLatitude, newLongitude, oldLatitude, oldLongitude);
            Logger.verbose("PIORegM hRPC hasLocationChanged: " + hasDiffLocation);

            return !currRegistration.equals(prevRegistration) || hasDiffLocation;
        } catch (JSONException | NullPointerException e) {
            Logger.verbose("PIORegM hRPC " + e.getMessage());
            return true;
        }
    }

    /**
     * The dt value comes from DeviceDataProvider's stored registration key. If it is null or
     * empty, register stops before anything is sent.
     */
    private boolean hasDeviceToken() {
        String dt = null;
        if(null != registrationData && registrationData.containsKey("dt")) {
            dt = registrationData.get("dt");
        }
        Logger.verbose("PIORegM iDTA dt: "+dt);
        return !TextUtils.isEmpty(dt);
    }

    /**
     * Both checks always run, even when the first is true, so both results get logged.
     */
    private boolean shouldRegister() {
        boolean payloadChanged = hasRegistrationPayloadChanged();
        Logger.verbose("PIORegM iRFR hRPC: " + payloadChanged);
        boolean registrationDue = isRegistrationDue();
        Logger.verbose("PIORegM iRFR iTFR: " + registrationDue);
        return payloadChanged || registrationDue;
    }

    /**
     * Clearing first drops keys left by an earlier call. Providers then merge in list order, with
     * a later provider's value replacing an earlier one for the same key. A null map, such as
     * DeviceDataProvider gives before its init, adds nothing.
     */
    void populateRegistrationData() {
        Logger.verbose("PIORegM pRD");
        if(null != registrationData)
            registrationData.clear();

        Logger.verbose("PIORegM pRD dumping reg data..");

        for (RequestParamsProvider provider : providers) {
            Map<String, String> params = provider.getContextData(RequestType.REGISTER);
            if(null != params) {
                PushUtils.logMap(params);
                registrationData.putAll(params);
            }
        }
    }

    void populateUnregistrationData() {
        Logger.verbose("PIORegM pUD");
        if(null != unregistrationData)
            unregistrationData.clear();

        Logger.verbose("PIORegM pUD dumping unreg data..");

        for (RequestParamsProvider provider : providers) {
            Map<String, String> params = provider.getContextData(RequestType.UNREGISTER);
            if(null != params) {
                PushUtils.logMap(params);
                unregistrationData.putAll(params);
            }
        }
    }

    /**
     * Data is rebuilt before the token and change checks read it. In both early exits the pending
     * callback is answered without a request: a missing token reports failure, and a skipped send
     * reports success.
     */
    void register() {
        Logger.verbose("PIORegM rA");

        populateRegistrationData();
        Logger.verbose("PIORegM rA data added");

        if (!hasDeviceToken()) {
            Logger.verbose("PIORegM rA Device Token Unavailable");
            notifyRegistrationResult(false, "Device Token Unavailable");
            return;
        }
        if (!shouldRegister()) {
            Logger.verbose("PIORegM rA Skipping registration");
            notifyRegistrationResult(true, null);
            return;
        }
        Logger.verbose("PIORegM rA ready for registration..");

        JSONObject jObj = new JSONObject(registrationData);
        Logger.verbose("PIORegM rA saving payload: " + jObj);
        // The payload is stored before sending, so the next call compares against this data
        // whatever the response is.
        savePayload(jObj.toString());

        // Build qs from data
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("payload", PushUtils.buildQueryString(registrationData, false));
        requestBody.put("registration_type", "registration");
        // The strings registration and unregister used here are the same ones onSuccess and
        // onFailure test against the response label.
        requestBody.put("httpRequestExtraData", "registration");

        requestClient.sendRegistration(requestBody);
    }

    /**
     * The order here sets which provider wins when keys collide in populateRegistrationData.
     */
    void addProviders() {
        if(null == context) {
            Logger.warn("PIORM rCP Context missing.. call init");
            return;
        }

        providers.add(AppInfoTracker.INSTANCE);
        providers.add(UserIdentity.INSTANCE);
        providers.add(DeviceDataProvider.INSTANCE);
        providers.add(ConfigManager.INSTANCE);
        providers.add(NotificationSettings.INSTANCE);
        // LocationTracker, PreferenceManager and PushReceiver are initialised with the context
        // before joining the list, which is why the context check above is needed.
        LocationTracker locationTracker = LocationTracker.INSTANCE;
        locationTracker.init(context);
        providers.add(locationTracker);
        PreferenceManager preferenceManager = PreferenceManager.INSTANCE;
        preferenceManager.init(context);
        providers.add(preferenceManager);
        PushReceiver pushReceiver = PushReceiver.INSTANCE;
        pushReceiver.init(context);
        providers.add(pushReceiver);
    }

    /**
     * Runs the detection again, so the callback hears which service this device has.
     */
    void setNotificationServiceCallback(NotificationServiceCallback callback) {
        this.notificationServiceCallback = callback;
        detectNotificationService();
    }

    void setRegistrationCallback(RegistrationCallback registrationCallback) {
        this.registrationCallback = registrationCallback;
    }

    /**
     * Zero makes isRegistrationDue true on the next check, so the next register call sends even if
     * the payload is unchanged.
     */
    void resetLastRegistrationTime(){
        prefs.putLong("last_registration_time_in_millis", 0);
    }

    @Override
    public void onEventTracked(AnalyticsEvent e) {
        Logger.verbose("PIORegM oET " + e);
        if (!ConfigManager.INSTANCE.isConfigured()
                || null == e) {
            return;
        }
        switch (e.getName()) {
            case "$DeepLinkAppOpen":
            case "$ExplicitAppOpen":
            case "$PushAppOpen":
                this.onAppOpened(false);
        }
    }

    void onAppOpened(boolean requestRuntimeLocation) {
        if (requestRuntimeLocation) {
            LocationTracker.INSTANCE.requestLocationPermission();
        }
        registerWithNotificationService();
    }

    /**
     * The reason key is added after populating, so the clear inside it does not wipe it. A null
     * resultCallback keeps any callback set earlier. Unlike register, no token check or change
     * check is done.
     */
    void unregister(boolean removeOnlyPush, ResultCallback resultCallback) {
        this.populateUnregistrationData();

        if (removeOnlyPush) {
            unregistrationData.put(ConfigKeys.REASON_KEY, ConfigKeys.SWITCH_KEY);
        }

        if (resultCallback != null) {
            unregistrationCallback = resultCallback;
        }

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("payload",
                PushUtils.buildQueryString(unregistrationData, false));
        requestParams.put("registration_type", "unregister");
        requestParams.put("httpRequestExtraData", "unregister");
        requestClient.sendRegistration(requestParams);
    }

    @Override
    public void onSuccess(ServerResponse response) {
        String label = response.getLabel();
        if (!TextUtils.isEmpty(label)) {
            if (label.equalsIgnoreCase("registration")) {
                Logger.info("PIORegM oS Registration Successful. Response: " + response.getResponse());
                prefs.putLong("last_registration_time_in_millis", System.currentTimeMillis());
                notifyRegistrationResult(true, null);
            } else if (label.equalsIgnoreCase("unregister")) {
                Logger.info("PIORegM oS Unregistration Successful. Response: " + response.getResponse());
                resetLastRegistrationTime();
                notifyUnregistrationResult(true, null);
            }
        } else {
            notifyRegistrationResult(true, null);
        }
    }

    @Override
    public void onFailure(ServerResponse response) {
        String label = response.getLabel();
        if (!TextUtils.isEmpty(label)) {
            if (label.equalsIgnoreCase("registration")) {
                Logger.info("PIORegM oF Registration failed. Response: " + response.getResponse());
                hasSavedPayload();
                notifyRegistrationResult(false, response.getResponse());
            } else if(label.equalsIgnoreCase("unregister")) {
                Logger.info("PIORegM oF Unregistration failed. Response: " + response.getResponse());
                notifyUnregistrationResult(false, response.getResponse());
            }
        } else {
            notifyRegistrationResult(false, response.getResponse());
        }
    }

    /**
     * Only the first call takes effect, and later calls with any context do nothing.
     * NotificationSettings is initialised before detection runs. The request client gets this enum
     * as its listener so replies reach onSuccess and onFailure, and the EventStore observer is
     * added last.
     */
    void init(Context appContext) {
        if (context == null) {
            context = appContext;
            prefs = new Preferences(context);

            NotificationSettings notificationSettings = NotificationSettings.INSTANCE;
            notificationSettings.init(context);
            if (TextUtils.isEmpty(ConfigManager.INSTANCE.getNotificationService()) || !detectionDone) {
                this.detectNotificationService();
                detectionDone = true;
            }

            requestClient = RegistrationRequestManager.getInstance();
            requestClient.init(context);
            requestClient.setListener(this);
            // The emptiness check keeps providers from being added twice.
            if (providers.isEmpty()) {
                this.addProviders();
            }

            EventStore.INSTANCE.addObserver(this);
        }
    }
}
