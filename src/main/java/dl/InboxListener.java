/*
 * Both callbacks name the message center that was fetched; success brings its MessageCenterMessage
 * list and failure a ResponseError.
 */
package dl;

import com.evdenor.manager.MessageCenterMessage;
import com.evdenor.manager.ResponseError;

import java.util.List;

public interface InboxListener {
    void onInboxSuccess(String messageCenterName, List<MessageCenterMessage> messages);

    void onInboxError(String messageCenterName, ResponseError error);
}
