/*
 * Delivers a message's rich content or its ResponseError, keyed by message id.
 */
package dl;

import com.evdenor.manager.ResponseError;

public interface RichContentListener {
    void onRichContentLoaded(String messageId, String content);

    void onRichContentError(String messageId, ResponseError error);
}
