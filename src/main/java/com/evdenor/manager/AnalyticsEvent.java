/*
 * Holds one tracked event and moves it two ways. As a Parcelable it writes and reads its five
 * strings in one fixed order. As JSON, toJson builds the object for the server, putting the name
 * under "type" and turning the query-string attributes into a nested object.
 */
package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event: its id (a UUID), name, timestamp, session id and attributes, the attributes
 * held as a query string.
 */
class AnalyticsEvent implements Parcelable {
    private String id;
    private String name;
    private String timestamp;
    private String sessionId;
    /**
     * Attributes stay a query string until toJson parses them with PushUtils.parseQueryString.
     */
    private String parameters;

    AnalyticsEvent() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other swaps values between fields.
     */
    private AnalyticsEvent(Parcel in) {
        id = in.readString();
        name = in.readString();
        timestamp = in.readString();
        sessionId = in.readString();
        parameters = in.readString();
    }

    String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getTimestamp() {
        return timestamp;
    }

    void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    String getSessionId() {
        return sessionId;
    }

    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    String getParameters() {
        return parameters;
    }

    void setParameters(String parameters) {
        this.parameters = parameters;
    }

    /**
     * The event as the server reads it: type, id, timestamp, session_id and, when there are any,
     * attributes. Null if the JSON can't be built.
     */
    String toJson() {
        try {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so an unset field is missing from the
            // output rather than sent as null.
            json.put("type", name);
            json.put("id", id);
            json.put("timestamp", timestamp);
            json.put("session_id", sessionId);
            // A null or empty attribute string leaves the attributes key out entirely rather than
            // sending an empty object.
            if (!TextUtils.isEmpty(parameters)) {
                json.put("attributes", new JSONObject(PushUtils.parseQueryString(parameters)));
            }
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "AnalyticsEvent{name='" + name + "', id='" + id + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(timestamp);
        dest.writeString(sessionId);
        dest.writeString(parameters);
    }

    /**
     * Used by Android to rebuild events passed inside a Parcel or Bundle.
     */
    public static final Creator<AnalyticsEvent> CREATOR = new Creator<AnalyticsEvent>() {
        @Override
        public AnalyticsEvent createFromParcel(Parcel source) {
            return new AnalyticsEvent(source);
        }

        @Override
        public AnalyticsEvent[] newArray(int size) {
            return new AnalyticsEvent[size];
        }
    };
}
