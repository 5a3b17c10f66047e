/*
 * The outcome of a badge request: a response body or an error text.
 */
package util;

public interface BadgeCallback {
    void onSuccess(String response);

    void onFailure(String error);
}
