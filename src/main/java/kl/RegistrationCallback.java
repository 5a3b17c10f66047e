/*
 * The outcome of a registration: success, or failure with a text reason.
 */
package kl;

public interface RegistrationCallback {
    void onSuccess();

    void onFailure(String error);
}
