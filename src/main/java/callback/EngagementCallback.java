/*
 * Reports an engagement's outcome: onSuccess, or onFailure with an error message.
 */
package callback;

public interface EngagementCallback {
    void onSuccess();

    void onFailure(String error);
}
