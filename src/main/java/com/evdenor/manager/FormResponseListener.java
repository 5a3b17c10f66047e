/*
 * Callbacks for a form request's result, carrying the caller's source label.
 */
package com.evdenor.manager;

interface FormResponseListener {
    void onSuccess(ServerResponse response, String source);
    void onFailure(ServerResponse response, String source);
}
