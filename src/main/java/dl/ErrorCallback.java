/*
 * Calls logs null here as "complete", and anything else as "error:" plus the message.
 */
package dl;

/**
 * Gets null on success, else the exception that stopped the work.
 */
public interface ErrorCallback {
    void onComplete(Exception e);
}
