/*
 * Success, or failure with a text reason; Calls logs a failure as "failure:" plus that text.
 */
package dl;

public interface ResultCallback {
    void onSuccess();

    void onFailure(String error);
}
