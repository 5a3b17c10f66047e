/*
 * A plain holder filled through setters. The action URI and both times stay raw strings, with no
 * parsing or checks here, and a notificationId is carried alongside them.
 */
package el;

/**
 * A pending event action: the URI to run when its event type is tracked between start and end.
 */
public class EventData {
    private String eventType;
    private String actionUri;
    private String startTs;
    private String endTs;
    private String notificationId;

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getActionUri() {
        return actionUri;
    }

    /**
     * Unlike InAppMessage, the URI is held as a String and is not validated here.
     */
    public void setActionUri(String actionUri) {
        this.actionUri = actionUri;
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

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Omits notificationId, so two events that differ only in that field log alike.
     */
    @Override
    public String toString() {
        return "EventData{eventType='" + eventType + "', actionUri='" + actionUri + "', startTs='" + startTs
                + "', endTs='" + endTs + "'}";
    }
}
