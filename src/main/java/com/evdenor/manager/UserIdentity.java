/*
 * Keeps the current user id in Preferences and adds it to REGISTER and EVENT requests. init
 * creates the storage and gets the MessageCenterManager. Until then getters return null and
 * setters do nothing, because every method checks for null first. Any change to the user id resets
 * the message center's fetch state.
 */
package com.evdenor.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

enum UserIdentity implements RequestParamsProvider {
    INSTANCE;

    private Preferences preferences;
    private MessageCenterManager messageCenterManager;

    /**
     * The "usr" key is always present; its value is null when no user id is stored, because
     * HashMap accepts null values.
     */
    private Map<String, String> buildEventParams() {
        Map<String, String> params = new HashMap<>();
        params.put("usr", getUserId());

        return params;
    }

    private Map<String, String> buildRegisterParams() {
        Map<String, String> params = new HashMap<>();
        params.put("usr", getUserId());
        return params;
    }

    /**
     * Both handled types give the same one-entry map; any other type gets null.
     */
    @Override
    public Map<String, String> getContextData(RequestType requestType) {
        switch (requestType) {
            case REGISTER:
                return buildRegisterParams();
            case EVENT:
                return buildEventParams();
        }
        return null;
    }

    public String getUserId() {
        if (preferences != null) {
            return preferences.getString("user_id");
        }
        return null;
    }

    /**
     * Obtain the PIO Verified User Id, if it is present.
     *
     * @return PIO Verified User Id which is present
     */
    public String getVerifiedUserId() {
        if (preferences != null) {
            return preferences.getString("pio_verified_user_id");
        }

        return null;
    }

    void init(Context ctx) {
        this.preferences = new Preferences(ctx);
        messageCenterManager = MessageCenterManager.getInstance(ctx);
    }

    /**
     * Sets the user id that is sent as part of EVENT and REGISTER payloads.
     */
    public void setUserId(String id) {
        // The id is stored before the fetch state is reset, so a fetch started after the reset
        // sees the new user.
        if (preferences != null) {
            preferences.putString("user_id", id);
        }

        if (messageCenterManager != null) {
            messageCenterManager.resetFetchState();
        }
    }

    public void clearUserId() {
        if (preferences != null) {
            // Clearing stores null under the same key and resets the fetch state, just as
            // setUserId does.
            preferences.putString("user_id", null);
        }

        if (messageCenterManager != null) {
            messageCenterManager.resetFetchState();
        }
    }
}
