/*
 * A Parcelable pair of a MessageDisplayType and an HTML string, so it can travel in an Intent or a
 * Bundle. writeToParcel writes the type's name and then the HTML. The private Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package el;

import android.os.Parcel;
import android.os.Parcelable;

import ui.MessageDisplayType;

/**
 * What an in-app message view shows: its display type and its HTML.
 */
public class InAppMessageAction implements Parcelable {
    private MessageDisplayType type;
    private String html;

    public InAppMessageAction(MessageDisplayType type, String html) {
        this.type = type;
        this.html = html;
    }

    /**
     * Reads must mirror the order used in writeToParcel; valueOf throws IllegalArgumentException
     * for a name that is not a constant.
     */
    private InAppMessageAction(Parcel in) {
        type = MessageDisplayType.valueOf(in.readString());
        html = in.readString();
    }

    public MessageDisplayType getType() {
        return type;
    }

    public String getHtml() {
        return html;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type.name() needs a non-null type when writing.
        dest.writeString(type.name());
        dest.writeString(html);
    }

    public static final Creator<InAppMessageAction> CREATOR = new Creator<InAppMessageAction>() {
        @Override
        public InAppMessageAction createFromParcel(Parcel source) {
            return new InAppMessageAction(source);
        }

        @Override
        public InAppMessageAction[] newArray(int size) {
            return new InAppMessageAction[size];
        }
    };
}
