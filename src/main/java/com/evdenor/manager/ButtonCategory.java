/*
 * Converts a button category to and from a flat JSON string that holds an "orcl_category" name and
 * an "orcl_btns" array. Each array element is handled by ActionPayload.parse, and each is written
 * back with toFlatString. Parsing is all or nothing: an empty input, a missing name, an empty
 * array or any button that fails to parse gives null, while array entries that are not JSON
 * objects are skipped. toJson likewise returns null for a category with no name or no buttons.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dl.Logger;

public class ButtonCategory {
    private String category;
    /**
     * Copy-on-write, so toJson iterates over a snapshot even if buttons are added meanwhile;
     * getButtons returns this live list itself.
     */
    private List<ActionPayload> buttons = new CopyOnWriteArrayList<>();

    static ButtonCategory fromJson(String flatString) {
        Logger.verbose("PIONC gO flatString: " + flatString);

        if (TextUtils.isEmpty(flatString)) {
            Logger.verbose("PIOINC gO flatString null");
            return null;
        }
        ButtonCategory buttonCategory = new ButtonCategory();
        try {
            JSONObject bJson = new JSONObject(flatString);

            String category = PushUtils.getOptString(bJson, "orcl_category");
            if (TextUtils.isEmpty(category)) {
                Logger.verbose("PIOINC gO category is empty");
                return null;
            }
            buttonCategory.setCategory(category);

            JSONArray buttonsJsonArray = bJson.optJSONArray("orcl_btns");
            if (buttonsJsonArray == null || buttonsJsonArray.length() <= 0) {
                Logger.verbose("PIOINC gO buttons array is empty");
                return null;
            }

            for (int i = 0; i < buttonsJsonArray.length(); i++) {
                JSONObject bJsonObject = buttonsJsonArray.optJSONObject(i);
                // Non-object entries are skipped without failing; an array of one number and one
                // valid button object yields a category with one button.
                if (bJsonObject != null) {
                    ActionPayload button = ActionPayload.parse(bJsonObject.toString());
                    if (button == null) {
                        Logger.verbose("PIOINC gO button is null at " + i);
                        return null;
                    }
                    buttonCategory.addButton(button);
                }
            }
            return buttonCategory;
        } catch (JSONException e) {
            Logger.verbose("PIOINC gO " + e.getMessage());
        }
        return null;
    }

    /**
     * Null buttons are ignored, so the list never holds null.
     */
    public void addButton(ActionPayload button) {
        if (button != null) {
            buttons.add(button);
        }
    }

    public String getCategory() {
        return category;
    }

    public List<ActionPayload> getButtons() {
        return buttons;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    String toJson() {
        JSONObject json = new JSONObject();
        if (TextUtils.isEmpty(category) || buttons == null || buttons.isEmpty()) {
            return null;
        }
        try {
            json.put("orcl_category", category);
            JSONArray buttonJsonArray = new JSONArray();
            for (ActionPayload button : buttons) {
                // Each button's flat string must parse as a JSON object; one that does not throws,
                // and the whole result becomes null.
                buttonJsonArray.put(new JSONObject(button.toFlatString()));
            }
            json.put("orcl_btns", buttonJsonArray);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
            return null;
        }
        Logger.verbose("PIOINC gF flatString: " + json);
        return json.toString();
    }
}
