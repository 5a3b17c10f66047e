/*
 * Tracks the lifecycle state of each of the app's activities and logs app-open events. The single
 * INSTANCE is registered once with the Application through register, after which the platform
 * calls the lifecycle callbacks, and each one records the activity's newest state in a shared
 * concurrent map. getAppState and getForegroundActivity read that map. Each resume also checks the
 * activity's launch intent and may log a push, deep link or explicit open event through
 * EvdeNorManager. Activities of the ignored classes are never recorded.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import dl.Logger;

public enum ActivityTracker implements Application.ActivityLifecycleCallbacks {
    INSTANCE;

    /**
     * Holds one entry per live activity from onActivityCreated until onActivityDestroyed. Each
     * callback overwrites the entry, so only the latest state is kept. It is a concurrent map
     * because the getters may be called from threads other than the one delivering the callbacks.
     */
    private ConcurrentHashMap<Activity, ActivityState> activityStates;
    /**
     * Set inside the synchronized register, so the callbacks are added to the Application at most
     * once even if register is called repeatedly.
     */
    private boolean registered;
    /**
     * Matched by exact runtime class with contains, so a subclass of a listed activity is still
     * tracked.
     */
    private List<Class> ignoredClasses;

    enum AppState {
        OPEN, CLOSED
    }

    /**
     * Only CREATED, STARTED and RESUMED count as open in getAppState. PAUSED and STOPPED entries
     * stay in the map but count as closed.
     */
    private enum ActivityState {
        CREATED, STARTED, RESUMED, STOPPED, PAUSED
    }

    ActivityTracker() {
        Logger.info("PIOALM init ");
        if (activityStates == null) {
            activityStates = new ConcurrentHashMap<>();
        }

        registered = false;

        ignoredClasses = new ArrayList<>();
        ignoredClasses.add(EvdeNorActivityLauncher.class);
        ignoredClasses.add(PIOPermissionsActivity.class);
    }

    /**
     * Logs one app-open event for a view, notification-press or launcher intent. A non-empty
     * "evdeNorLaunchSource" extra picks the push or deep link event, and any other non-empty source
     * logs nothing. A missing or empty source logs an explicit open. This runs on every resume, so
     * an activity that resumes again with the same intent logs again.
     */
    private void trackLaunchSource(Activity activity) {
        Logger.info("PIOALM cIAMD activity: " + activity.getComponentName());
        Intent intent = activity.getIntent();

        if(intent == null) return;
        String action = intent.getAction();
        Set<String> categories = intent.getCategories();

        Logger.info("PIOALM cIAMD action: " + action);

        // The intent qualifies if its action is VIEW (any case), contains ".NOTIFICATIONPRESSED",
        // or is MAIN with the LAUNCHER category. For example, MAIN with LAUNCHER and no extras
        // falls through to the explicit open below, while MAIN with no categories logs nothing.
        if (!TextUtils.isEmpty(action) &&
                (action.equalsIgnoreCase(Intent.ACTION_VIEW) ||
                        (action.contains(".NOTIFICATIONPRESSED")) ||
                        (action.equalsIgnoreCase(Intent.ACTION_MAIN) &&
                                (categories != null && !categories.isEmpty()) &&
                                categories.contains(Intent.CATEGORY_LAUNCHER)))) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                Logger.info("PIOALM cIAMD extras not null");

                if (extras.containsKey("evdeNorLaunchSource")) {
                    String appOpenSource = extras.getString("evdeNorLaunchSource");
                    Logger.info("PIOALM cIAMD source: " + appOpenSource);
                    if (!TextUtils.isEmpty(appOpenSource)) {
                        Logger.info("PIOALM cIAMD source: " + appOpenSource + ", const: pushNotification");
                        if (appOpenSource.equals("pushNotification")) {
                            EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$PushAppOpen");
                        } else if (appOpenSource.equals("deeplink")) {
                            EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$DeepLinkAppOpen");
                        }
                        // Any non-empty source returns here, so an unknown value such as "other"
                        // logs no event at all, not even an explicit open.
                        return;
                    }
                }
            }
            // Reached when there are no extras, no source key, or an empty or null source string.
            EvdeNorManager.getInstance(activity.getApplicationContext()).trackEvent("$ExplicitAppOpen");
        }
    }

    /**
     * Returns OPEN if at least one tracked activity is CREATED, STARTED or RESUMED. For example,
     * one PAUSED activity and one STOPPED activity give CLOSED, and an empty map also gives
     * CLOSED.
     */
    AppState getAppState() {
        if (!(activityStates != null &&
                (activityStates.containsValue(ActivityState.CREATED) ||
                        activityStates.containsValue(ActivityState.STARTED) ||
                        activityStates.containsValue(ActivityState.RESUMED)))) {
            return AppState.CLOSED;
        } else {
            return AppState.OPEN;
        }
    }

    /**
     * Scans every entry and keeps the last RESUMED one the iteration reaches, so with several
     * resumed activities the result depends on map order. Returns null when none is resumed.
     */
    public Activity getForegroundActivity() {
        Activity activity = null;

        for (Map.Entry<Activity, ActivityState> entry : activityStates.entrySet()) {
            if (entry.getValue() == ActivityState.RESUMED) {
                activity = entry.getKey();
            }
        }
        Logger.info("PIOALM gFA " + activity);
        return activity;
    }

    synchronized void register(Application application) {
        if (!registered) {
            registered = true;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.info("PIOALM oAC " + activity.getComponentName());
        // Each callback below repeats this check before touching the map, so ignored activities
        // never add, change or remove an entry.
        if (ignoredClasses != null && ignoredClasses.contains(activity.getClass())) {
            Logger.info("PIOALM oAC Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        activityStates.put(activity, ActivityState.CREATED);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.info("PIOALM oAD " + activity.getComponentName());
        if (ignoredClasses != null && ignoredClasses.contains(activity.getClass())) {
            Logger.info("PIOALM oAD Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        activityStates.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.info("PIOALM oAP " + activity.getComponentName());
        if (ignoredClasses != null && ignoredClasses.contains(activity.getClass())) {
            Logger.info("PIOALM oAP Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        activityStates.put(activity, ActivityState.PAUSED);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.info("PIOALM oAR " + activity.getComponentName());
        if (ignoredClasses != null && ignoredClasses.contains(activity.getClass())) {
            Logger.info("PIOALM oAR Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        // The state is stored before the launch source is checked, so getForegroundActivity
        // already returns this activity while the event is logged.
        activityStates.put(activity, ActivityState.RESUMED);
        // Identify app open triggered through notification or deep link
        trackLaunchSource(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Saving instance state does not change the tracked state, so this only logs.
        Logger.info("PIOALM oASIS " + activity.getComponentName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.info("PIOALM oAStr " + activity.getComponentName());
        if (ignoredClasses != null && ignoredClasses.contains(activity.getClass())) {
            Logger.info("PIOALM oAStr Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        activityStates.put(activity, ActivityState.STARTED);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.info("PIOALM oAStp " + activity.getComponentName());
        if (ignoredClasses != null && ignoredClasses.contains(activity.getClass())) {
            Logger.info("PIOALM oAStp Not counting PIO Activity " + activity.getComponentName());
            return;
        }
        activityStates.put(activity, ActivityState.STOPPED);
    }
}
