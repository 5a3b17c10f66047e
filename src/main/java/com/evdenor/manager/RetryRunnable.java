/*
 * Runs one retry on the main thread: clears the next-request time so the time gate cannot block
 * it, repeats the form fetch when both URL and event type exist, then fetches messages if due.
 */
package com.evdenor.manager;

import android.text.TextUtils;

class RetryRunnable implements Runnable {
    final RetryWaiter waiter;

    RetryRunnable(RetryWaiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public void run() {
        waiter.manager.setNextRequestTime(null);
        if (!TextUtils.isEmpty(waiter.formLinkUrl) && !TextUtils.isEmpty(waiter.eventType)) {
            waiter.manager.fetchFormLink(waiter.formLinkUrl, waiter.eventType);
        }
        waiter.manager.fetchMessagesIfDue();
    }
}
