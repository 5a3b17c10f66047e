/*
 * Converts a notification action between a JSON string with "id", "action" and "label" keys and an
 * object holding those three values. parse rebuilds the object from such a string and toFlatString
 * writes it back out, so an action can be kept as text and restored later. Both sides treat an
 * empty id as no action at all and return null, while action and label may be empty.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import dl.Logger;

/**
 * <pre>
 *     Represents an action for a notification with label and the id.
 * </pre>
 */
public class ActionPayload {
    private String action;
    private String label;
    private String id;

    public String getAction() {
        return this.action;
    }

    /**
     * Returns null for empty input, for text that is not a JSON object, or when "id" is empty. An
     * empty action or label is only logged and still stored, so {"id":"a1"} yields an object with
     * id "a1" and whatever PushUtils.getOptString gives for the two absent keys.
     */
    static ActionPayload parse(String payload) {
        Logger.debug("PIONB gO flatString: " + payload);
        if (TextUtils.isEmpty(payload)) {
            Logger.debug("PIOINB gO flatString null");
            return null;
        } else {
            ActionPayload actionPayload = new ActionPayload();
            try {
                JSONObject jsonObject = new JSONObject(payload);
                String id = PushUtils.getOptString(jsonObject, "id");
                if (TextUtils.isEmpty(id)) {
                    Logger.debug("PIOINB gO id is empty");
                    return null;
                }

                actionPayload.setId(id);
                String action = PushUtils.getOptString(jsonObject, "action");
                if (TextUtils.isEmpty(action)) {
                    Logger.debug("PIOINB gO action is empty");
                }
                actionPayload.setAction(action);

                String label = PushUtils.getOptString(jsonObject, "label");
                if (TextUtils.isEmpty(label)) {
                    Logger.debug("PIOINB gO label is empty");
                }
                actionPayload.setLabel(label);
                return actionPayload;
            } catch (JSONException e) {
                Logger.debug("PIOINB gO " + e.getMessage());
            }

            // Reached only after a JSONException, so a parse failure and a missing id both look
            // like null to the caller.
            return null;
        }
    }

    /**
     * Inverse of parse: without an id there is nothing worth writing, so null is returned. The
     * label key is written only when non-empty, so parse reading the result back finds it absent
     * and just logs that.
     */
    String toFlatString() {
        JSONObject jsonObject = new JSONObject();

        if (TextUtils.isEmpty(this.id)) {
            return null;
        } else {
            try {
                jsonObject.put("id", this.id);
                jsonObject.put("action", this.action);
                if (!TextUtils.isEmpty(this.label)) {
                    jsonObject.put("label", this.label);
                }
            } catch (JSONException e) {
                Logger.error(e.getMessage());
                return null;
            }

            Logger.debug("PIOINB gF flatString: " + jsonObject);
            return jsonObject.toString();
        }

    }

    public String getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
