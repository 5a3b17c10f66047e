/*
 * Both methods get a plain string: the body or the error text.
 */
package util;

/**
 * Hears the body of a request's answer: onSuccess for HTTP 200/202, else onFailure.
 */
public interface CrashReportListener {
    void onSuccess(String response);

    void onFailure(String error);
}
