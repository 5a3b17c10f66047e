package com.evdenor.manager;

/**
 * One HTTP answer: count is the status code, key the body, value the request's content type and
 * label the request's extra data.
 */
class ServerResponse {
    private int count;
    private String key;
    private String value;
    private String label;
    private String guidanceStatus;
    private String guidanceError;

    int getCount() {
        return count;
    }

    void setCount(int count) {
        this.count = count;
    }

    String getKey() {
        return key;
    }

    void setKey(String key) {
        this.key = key;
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
        return "ServerResponse{count=" + count + ", label='" + label + "', key='" + key + "'}";
    }
}
