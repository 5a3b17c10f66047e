/*
 * Single-method callback that receives the answer of a finished HTTP request.
 */
package com.evdenor.manager;

/**
 * Receives the answer of an HTTP request, on the main thread.
 */
interface HttpCallback {
    void onResponse(ServerResponse response);
}
