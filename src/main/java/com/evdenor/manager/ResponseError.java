/*
 * Error kinds for failed server responses, each with a default message that can be replaced at
 * runtime.
 */
package com.evdenor.manager;

/**
 * Enum class to define error messages for failures in Server Response
 */
public enum ResponseError
{
    ERROR_EMPTY_RESPONSE("Empty Response Payload"),
    ERROR_INVALID_PAYLOAD("Invalid Response Payload"),
    ERROR_INVALID_URL("Invalid Url"),
    ERROR_INVALID_RESPONSE_STATUS("Invalid Server Response"),
    ERROR_MAX_RETRY_COUNT_REACHED("Request timeout due to max no. of retries reached."),
    ;

    private String message;
    /**
     * Holds the constructor's text unchanged.
     */
    private String initialMessage;


    ResponseError(String message)
    {
        this.initialMessage = message;
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * Enum constants are shared, so a new message applies to every user of that constant.
     */
    protected void setMessage(String message)
    {
        this.message = message;
    }
}
