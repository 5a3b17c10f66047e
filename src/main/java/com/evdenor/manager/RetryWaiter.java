/*
 * Runs on the thread started by InAppManager.scheduleRetry: increments the shared retry count,
 * turns the new count into a delay with PushUtils.computeBackoff, and posts a RetryRunnable to the
 * main handler after that delay.
 */
package com.evdenor.manager;

import dl.Logger;

class RetryWaiter implements Runnable {
    final InAppManager manager;
    final String formLinkUrl;
    final String eventType;

    RetryWaiter(InAppManager manager, String formUrl, String eventType) {
        this.manager = manager;
        this.formLinkUrl = formUrl;
        this.eventType = eventType;
    }

    @Override
    public void run() {
        long delay = PushUtils.computeBackoff(manager.retryCount.incrementAndGet());
        Logger.debug("PIOMCM rFM waiting " + delay + "...");
        manager.mainHandler.postDelayed(new RetryRunnable(this), delay);
    }
}
