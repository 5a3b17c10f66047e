/*
 * Receives the names of the message centers whose messages changed.
 */
package dl;

import java.util.List;

public interface MessageCenterListener {
    void onMessagesUpdated(List<String> messageCenterNames);
}
