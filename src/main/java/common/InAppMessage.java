/*
 * A mutable bean filled through setters. It holds an id, start and end times kept as unparsed
 * strings, the action Uri to run, and the event type that action answers to.
 */
package common;

import android.net.Uri;

/**
 * One event action of the in-app fetch answer.
 */
public class InAppMessage {
    private String id;
    private String startTs;
    private String endTs;
    private Uri actionUri;
    private String eventType;

    public void setId(String id) {
        this.id = id;
    }

    public String getStartTs() {
        return startTs;
    }

    public void setStartTs(String startTs) {
        this.startTs = startTs;
    }

    public String getEndTs() {
        return endTs;
    }

    public void setEndTs(String endTs) {
        this.endTs = endTs;
    }

    public Uri getActionUri() {
        return actionUri;
    }

    public void setActionUri(Uri actionUri) {
        this.actionUri = actionUri;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Leaves out the start and end times, so a logged message shows only its id, event type and
     * URI.
     */
    @Override
    public String toString() {
        return "InAppMessage{id='" + id + "', eventType='" + eventType + "', actionUri=" + actionUri + '}';
    }
}
