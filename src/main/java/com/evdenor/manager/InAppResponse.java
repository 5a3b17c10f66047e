/*
 * Holds one page of AnalyticsEvent objects with a result code, the ids of its first and last
 * event, an offset and a limit, and carries that page across a Parcel. setMessages derives startId
 * and endId from the list, so a later setStartId or setEndId call overrides the derived value.
 * writeToParcel and the private Parcel constructor must keep the same field order, because a
 * Parcel is read back strictly in the order it was written.
 */
package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable page of events with its code, bounding ids, offset and limit.
 */
class InAppResponse implements Parcelable {
    private int code;

    private List<com.evdenor.manager.AnalyticsEvent> messages;

    private String startId;

    private String endId;

    private int offset;

    private int limit;

    int getCode() {
        return code;
    }

    String getEndId() {
        return endId;
    }

    List<com.evdenor.manager.AnalyticsEvent> getMessages() {
        return messages;
    }

    /**
     * A null list counts as zero events.
     */
    int getCount() {
        return messages == null ? 0 : messages.size();
    }

    int getOffset() {
        return offset;
    }

    int getLimit() {
        return limit;
    }

    String getStartId() {
        return startId;
    }

    void setCode(int code) {
        this.code = code;
    }

    void setEndId(String endId) {
        this.endId = endId;
    }

    void setMessages(List<com.evdenor.manager.AnalyticsEvent> messages) {
        this.messages = messages;
        // For events with ids "a", "b", "c", startId becomes "a" and endId "c"; a null or empty
        // list leaves both ids as they were.
        if (null != messages && !messages.isEmpty()) {
            this.startId = messages.get(0).getId();
            this.endId = messages.get(messages.size() - 1).getId();
        }
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    void setLimit(int limit) {
        this.limit = limit;
    }

    void setStartId(String startId) {
        this.startId = startId;
    }

    InAppResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.code);
        // Read back by createTypedArrayList with AnalyticsEvent.CREATOR, giving a new list on the
        // receiving side.
        dest.writeTypedList(this.messages);
        dest.writeString(this.startId);
        dest.writeString(this.endId);
        dest.writeInt(this.offset);
        dest.writeInt(this.limit);
    }

    private InAppResponse(Parcel in) {
        this.code = in.readInt();
        this.messages = in.createTypedArrayList(com.evdenor.manager.AnalyticsEvent.CREATOR);
        this.startId = in.readString();
        this.endId = in.readString();
        this.offset = in.readInt();
        this.limit = in.readInt();
    }

    /**
     * Android requires this public static CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator<InAppResponse> CREATOR = new Creator<InAppResponse>() {
        @Override
        public InAppResponse createFromParcel(Parcel source) {
            return new InAppResponse(source);
        }

        @Override
        public InAppResponse[] newArray(int size) {
            return new InAppResponse[size];
        }
    };
}
