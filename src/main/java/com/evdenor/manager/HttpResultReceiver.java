/*
 * Turns results delivered to this ResultReceiver into ServerResponse objects for the registered
 * HttpCallback objects. By the ResultReceiver contract, onReceiveResult runs on the thread of the
 * Handler given to the constructor. Every callback added is called once for every result, in the
 * order added.
 */
package com.evdenor.manager;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.ArrayList;

public final class HttpResultReceiver extends ResultReceiver {

    private ArrayList<HttpCallback> callbacks;

    public HttpResultReceiver(Handler handler) {
        super(handler);
        callbacks = new ArrayList<>();
    }

    void addCallback(HttpCallback callback) {
        callbacks.add(callback);
    }


    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The result code becomes the status code and the body the response. The
        // "httpRequestExtraData" value becomes the label, which InAppMessageRequest reads as its
        // source.
        String respString = resultData.getString("httpResultData");
        String contentType = resultData.getString("httpRequestContentType");
        String extraData = resultData.getString("httpRequestExtraData");

        if(callbacks != null) {
            for(HttpCallback callback : callbacks) {
                // Each callback gets its own ServerResponse, so one callback changing its copy
                // does not affect the next.
                ServerResponse response = new ServerResponse();
                response.setStatusCode(resultCode);
                response.setResponse(respString);
                response.setValue(contentType);
                response.setLabel(extraData);

                callback.onResponse(response);
            }
        }
    }
}
