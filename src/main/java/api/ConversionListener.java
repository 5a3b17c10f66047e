/*
 * Reports a conversion's outcome: onSuccess, or onFailure carrying the exception.
 */
package api;

public interface ConversionListener {
    void onSuccess();

    void onFailure(Exception e);
}
