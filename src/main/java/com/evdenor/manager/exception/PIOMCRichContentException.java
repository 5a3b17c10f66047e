/*
 * Checked exception carrying nothing beyond its message text.
 */
package com.evdenor.manager.exception;

public class PIOMCRichContentException extends Exception {
    public PIOMCRichContentException(String message) {
        super(message);
    }
}
