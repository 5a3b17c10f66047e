/*
 * Holds one engagement record: an id, an event timestamp, a user id and an EngagementType. Setters
 * fill it and getters read it back, but type has no getter, so outside the class it shows up only
 * in toString.
 */
package com.evdenor.manager;

import dl.EngagementType;

class MessageCenterEngagement
{
    private EngagementType type;
    private String engagementId;
    private String eventTimeStamp;
    private String userId;

    public String getEngagementId()
    {
        return engagementId;
    }

    public String getEventTimeStamp()
    {
        return eventTimeStamp;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setEngagementId(String engagementId)
    {
        this.engagementId = engagementId;
    }

    public void setEventTimeStamp(String eventTimeStamp)
    {
        this.eventTimeStamp = eventTimeStamp;
    }

    public void setType(EngagementType type)
    {
        this.type = type;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    @Override
    public String toString()
    {
        // The three string fields are quoted, so a null one prints as 'null'. Type prints through
        // its own toString without quotes.
        return "PIOMCEngagement{" +
            "engagementId='" + engagementId + '\'' +
            ", eventTimeStamp='" + eventTimeStamp + '\'' +
            ", userId='" + userId + '\'' +
            ", type=" + type +
            '}';
    }
}
