/*
 * Carries one message-center entry between Android components as a Parcelable: its subject and
 * text, icon, deep link, rich message links and sent and expiry dates. Package-private setters
 * fill it within this package, and public getters read it anywhere. writeToParcel flattens the
 * fields and CREATOR rebuilds a copy through the private Parcel constructor, so those two must
 * keep the same field order.
 */
package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MessageCenterMessage implements Parcelable
{
    /**
     * Android finds this field by name when unparcelling. createFromParcel hands the Parcel to the
     * private constructor, and newArray only allocates an array of nulls of the given size.
     */
    public static final Parcelable.Creator<MessageCenterMessage> CREATOR
        = new Parcelable.Creator<MessageCenterMessage>()
    {
        public MessageCenterMessage createFromParcel(Parcel in)
        {
            return new MessageCenterMessage(in);
        }

        public MessageCenterMessage[] newArray(int size)
        {
            return new MessageCenterMessage[size];
        }
    };
    private String id;

    private String subject;

    private String message;

    private String iconUrl;

    private String messageCenterName;

    private String deeplinkUrl;

    /**
     * No setter writes this field, so it holds a value only when it arrives in a Parcel. It is
     * still written and read there, which keeps the Parcel layout of every later field unchanged.
     */
    @Deprecated
    private String richMessageHtml;

    private String richMessageUrl;

    private Date sentTimestamp;

    private Date expiryTimestamp;

    /**
     * Leaves every field null until the package setters run.
     */
    public MessageCenterMessage()
    {
        // Nothing to be done
    }

    /**
     * Reads eight strings and then two dates, in exactly the order writeToParcel writes them.
     * Reading one out of place would shift every later value into the wrong field without any
     * error, since most entries are strings.
     */
    private MessageCenterMessage(Parcel in)
    {
        id = in.readString();
        subject = in.readString();
        message = in.readString();
        iconUrl = in.readString();
        messageCenterName = in.readString();
        deeplinkUrl = in.readString();
        richMessageHtml = in.readString();
        richMessageUrl = in.readString();
        // Dates go through readSerializable and a cast, so a date written as null comes back as
        // null.
        sentTimestamp = (Date) in.readSerializable();
        expiryTimestamp = (Date) in.readSerializable();
    }

    public String getDeeplinkUrl()
    {
        return deeplinkUrl;
    }

    public Date getExpiryTimestamp()
    {
        return expiryTimestamp;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public String getId()
    {
        return id;
    }

    public String getMessage()
    {
        return message;
    }

    public String getMessageCenterName()
    {
        return messageCenterName;
    }

    @Deprecated
    public String getRichMessageHtml()
    {
        return richMessageHtml;
    }

    public String getRichMessageUrl()
    {
        return richMessageUrl;
    }

    public Date getSentTimestamp()
    {
        return sentTimestamp;
    }

    public String getSubject()
    {
        return subject;
    }

    void setDeeplinkUrl(String deeplinkUrl)
    {
        this.deeplinkUrl = deeplinkUrl;
    }

    void setExpiryTimestamp(Date expiryTimestamp)
    {
        this.expiryTimestamp = expiryTimestamp;
    }

    void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    void setId(String id)
    {
        this.id = id;
    }

    void setMessage(String message)
    {
        this.message = message;
    }

    void setMessageCenterName(String messageCenterName)
    {
        this.messageCenterName = messageCenterName;
    }

    void setRichMessageUrl(String richMessageUrl)
    {
        this.richMessageUrl = richMessageUrl;
    }

    void setSentTimestamp(Date sentTimestamp)
    {
        this.sentTimestamp = sentTimestamp;
    }

    void setSubject(String subject)
    {
        this.subject = subject;
    }

    @Override
    public String toString()
    {
        return "{" +
            "id='" + id + '\'' +
            ", subject='" + subject + '\'' +
            ", message='" + message + '\'' +
            ", iconUrl='" + iconUrl + '\'' +
            ", messageCenterName='" + messageCenterName + '\'' +
            ", deeplinkUrl='" + deeplinkUrl + '\'' +
            ", richMessageHtml='" + richMessageHtml + '\'' +
            ", richMessageUrl='" + richMessageUrl + '\'' +
            ", sentTimestamp=" + sentTimestamp +
            ", expiryTimestamp=" + expiryTimestamp +
            '}';
    }

    @Override
    public int describeContents()
    {
        // Zero means the Parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags)
    {
        // The write order here is the contract the Parcel constructor reads by, so a new field
        // must be added at the same position in both.
        dest.writeString(id);
        dest.writeString(subject);
        dest.writeString(message);
        dest.writeString(iconUrl);
        dest.writeString(messageCenterName);
        dest.writeString(deeplinkUrl);
        dest.writeString(richMessageHtml);
        dest.writeString(richMessageUrl);
        dest.writeSerializable(sentTimestamp);
        dest.writeSerializable(expiryTimestamp);
    }
}
