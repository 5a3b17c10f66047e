/*
 * Sends HTTP requests for its subclasses on a shared thread pool and returns each answer to the
 * main thread. executeRequest checks connectivity and copies the request, perform tries it with
 * retries, and open builds the connection from the request map. The result Bundle then goes
 * through an HttpResultReceiver to this object's callback. Subclasses must call init first so they
 * have a context and are registered with ConnectivityChecker.
 */
package com.evdenor.manager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dl.ConnectivityListener;
import dl.Logger;

/**
 * Base of the request classes. A request is a map: httpRequestUrl, httpRequestType (GET or POST),
 * httpRequestContentType, httpRequestHeaderAccept, httpUserAgent, httpRequestExtraData (handed
 * back as the answer's label) and payload (the POST body). It runs off the main thread and its
 * answer comes back on the main thread to onResponse. Nothing is sent while there is no
 * connection; each subclass hears connectivity changes in onConnectivityChanged.
 */
abstract class BaseManager implements HttpCallback, ConnectivityListener {

    /**
     * One cached pool shared by all subclasses: it starts threads as needed and reuses idle ones,
     * so concurrent requests do not wait on each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    protected Context context;

    void init(Context context) {
        this.context = context;
        ConnectivityChecker.INSTANCE.addListener(this);
    }

    void sendRequest(Map<String, String> params) {
        executeRequest(params);
    }

    void executeRequest(Map<String, String> params) {
        // A request made while offline is dropped, not queued; only the log shows it.
        if (!ConnectivityChecker.INSTANCE.isConnected()) {
            Logger.debug("PIOBaseM eR no connection, not sending " + params.get("httpRequestUrl"));
            return;
        }
        // The map is copied so the caller can change or reuse its own map after this returns.
        final Map<String, String> request = new HashMap<>(params);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final HttpResultReceiver receiver = new HttpResultReceiver(null);
        // This object is the receiver's callback, so every answer reaches its onResponse.
        receiver.addCallback(this);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(request, receiver, mainHandler);
            }
        });
    }

    /**
     * Tries the request up to ConfigManager's retry count more times after an I/O error, waiting
     * PushUtils.computeBackoff between tries. A request that never got an answer is handed back
     * with code -1 and the error's message as body.
     */
    private void perform(Map<String, String> request, final HttpResultReceiver receiver, Handler mainHandler) {
        int code = -1;
        String body = null;
        int maxRetries = ConfigManager.INSTANCE.getMaxRetries();
        // attempt runs from 0 to maxRetries, so a count of 2 gives up to three tries, with a
        // backoff sleep after the first and second failures but none after the last.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                HttpURLConnection connection = open(request);
                code = connection.getResponseCode();
                // Status 400 and above is read from the error stream; a null stream gives an empty
                // body.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = in == null ? "" : PushUtils.readStream(in);
                connection.disconnect();
                break;
            } catch (Exception e) {
                Logger.debug("PIOBaseM p " + request.get("httpRequestUrl") + " " + e.getMessage());
                body = e.getMessage();
                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(PushUtils.computeBackoff(attempt));
                    } catch (InterruptedException ie) {
                        // An interrupt ends the retries at once and the last error message is
                        // reported.
                        break;
                    }
                }
            }
        }
        final int resultCode = code;
        final Bundle result = new Bundle();
        result.putString("httpResultData", body);
        result.putString("httpRequestContentType", request.get("httpRequestContentType"));
        result.putString("httpRequestExtraData", request.get("httpRequestExtraData"));
        // The answer is handed to the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                receiver.send(resultCode, result);
            }
        });
    }

    private HttpURLConnection open(Map<String, String> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.get("httpRequestUrl")).openConnection();
        // The configured seconds become milliseconds, e.g. 30 gives 30000, and bound both
        // connecting and reading.
        int timeout = ConfigManager.INSTANCE.getTimeoutSeconds() * 1000;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        String method = request.get("httpRequestType");
        connection.setRequestMethod(method == null ? "GET" : method);
        setHeader(connection, "Content-Type", request.get("httpRequestContentType"));
        setHeader(connection, "Accept", request.get("httpRequestHeaderAccept"));
        setHeader(connection, "User-Agent", request.get("httpUserAgent"));
        String payload = request.get("payload");
        // A body is written only for POST; for any other method the payload is ignored.
        if ("POST".equals(method) && payload != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static void setHeader(HttpURLConnection connection, String name, String value) {
        if (value != null) {
            connection.setRequestProperty(name, value);
        }
    }
}
