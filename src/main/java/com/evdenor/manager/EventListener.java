/*
 * Callback pair through which a request manager reports each server answer as a success or a
 * failure.
 */
package com.evdenor.manager;

/**
 * Hears a request manager's outcome: onSuccess for HTTP 200/202, else onFailure.
 */
interface EventListener {
    void onSuccess(ServerResponse response);

    void onFailure(ServerResponse response);
}
