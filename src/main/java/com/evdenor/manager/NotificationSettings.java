/*
 * Stores notification display settings and two identifiers in Preferences, and supplies request
 * parameters for registration. init must run first, since every getter and setter reads the
 * preferences field, which stays null until then. getContextData gives a map only for REGISTER;
 * CRASH_REPORT and every other type get null. The values are read back from storage on each call.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles EvdeNor Android Notification specific data elements
 */
enum NotificationSettings implements RequestParamsProvider {
    INSTANCE;

    private Preferences preferences;
    private Context context;

    /**
     * Only non-empty values are included. For example, an empty ad id and an edti of "abc" give a
     * map holding just "edti" with "abc"; if both are empty the map is empty but not null.
     */
    private Map<String, String> buildRegisterParams() {
        Map<String, String> params = new HashMap<>();
        if(!TextUtils.isEmpty(getAdId())) {
            params.put("adid", getAdId());
        }
        if(!TextUtils.isEmpty(getEdti())) {
            params.put("edti", getEdti());
        }
        return params;
    }

    private Map<String, String> buildCrashReportParams() {
        return null;
    }

    public boolean isAnalyticsEnabled() {
        // Analytics stays off until setAnalyticsEnabled(true) has been stored.
        return preferences.getBoolean("analytics", false);
    }

    public void setAnalyticsEnabled(boolean enabled) {
        preferences.putBoolean("analytics", enabled);
    }

    public void setAdId(String adId) {
        preferences.putString("orcl_adid", adId);
    }

    public void setLargeIconRes(int resId) {
        preferences.putInt("large_icon_res", resId);
    }

    public void setEdti(String edti) {
        preferences.putString("orcl_edti", edti);
    }

    public void setNotificationCount(int count) {
        preferences.putInt("notification_count", count);
    }

    public void setStackNotifications(boolean flag) {
        preferences.putBoolean("stack_notifications", flag);
    }

    public void setSmallIconRes(int resId) {
        preferences.putInt("small_icon_res", resId);
    }

    public void setSmallIconColor(int color) {
        preferences.putInt("small_icon_color", color);
    }

    public int getSmallIconRes() {
        return preferences.getInt("small_icon_res");
    }

    public String getAdId() {
        return preferences.getString("orcl_adid");
    }

    public int getLargeIconRes() {
        return preferences.getInt("large_icon_res");
    }

    public String getEdti() {
        return preferences.getString("orcl_edti");
    }

    public int getNotificationCount() {
        return preferences.getInt("notification_count");
    }

    public boolean isStackNotifications() {
        return preferences.getBoolean("stack_notifications");
    }

    public int getSmallIconColor() {
        // Unlike the other int getters here, this passes an explicit default of 0 for an unset
        // color.
        return preferences.getInt("small_icon_color", 0);
    }

    public void init(Context context) {
        this.context = context;
        this.preferences = new Preferences(context);
    }

    @Override
    public Map<String, String> getContextData(RequestType requestType) {
        switch (requestType) {
            case REGISTER:
                return buildRegisterParams();
            case CRASH_REPORT:
                return buildCrashReportParams();
        }
        return null;
    }
}
