/*
 * Plain mutable holder, filled in by the request code and read by the managers' onResponse
 * methods; it does no parsing of its own.
 */
package com.evdenor.manager;

/**
 * One HTTP answer: its status code and response body, value the request's content type and label
 * the request's extra data.
 */
class ServerResponse {
    private int statusCode;
    private String response;
    private String value;
    /**
     * RequestQueue reads this label as type:regionId, so its format is set by whoever sends the
     * request.
     */
    private String label;
    /**
     * The guidance fields are only stored and returned here.
     */
    private String guidanceStatus;
    private String guidanceError;

    int getStatusCode() {
        return statusCode;
    }

    void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    String getResponse() {
        return response;
    }

    void setResponse(String response) {
        this.response = response;
    }

    String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    String getGuidanceStatus() {
        return guidanceStatus;
    }

    void setGuidanceStatus(String guidanceStatus) {
        this.guidanceStatus = guidanceStatus;
    }

    String getGuidanceError() {
        return guidanceError;
    }

    void setGuidanceError(String guidanceError) {
        this.guidanceError = guidanceError;
    }

    @Override
    public String toString() {
        // Includes only the status, label and body; value and the guidance fields are left out.
        return "ServerResponse{statusCode=" + statusCode + ", label='" + label + "', response='" + response + "'}";
    }
}
