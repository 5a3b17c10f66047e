/*
 * Turns one work item into a blocking token request, then either registers the device or schedules
 * a retry. requestToken waits on a latch that the REGISTRATION receiver releases, bounded by the
 * configured timeout, so the worker thread is held until an answer arrives or the time runs out.
 * The static attempt counter is shared by every run in the process: each failed run raises the
 * backoff, and a success resets it.
 */
package com.evdenor.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dl.Logger;

/**
 * Asks the push service for a registration token: the REGISTER intent (extras "sender", "app") goes
 * to the push service's own service, which answers with the REGISTRATION broadcast carrying
 * "registration_id". The token is stored as the device token and the device registered; when no
 * token comes, the RETRY broadcast is scheduled after a backoff.
 */
public class PIOGCMRegistrationIntentService extends JobIntentService {

    private static int attempt;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String token = requestToken(intent);
        if (TextUtils.isEmpty(token)) {
            scheduleRetry();
            return;
        }
        // The counter is reset before registering, so the next failure starts again from the first
        // backoff.
        attempt = 0;
        DeviceDataProvider.INSTANCE.setRegistrationKey(token);
        RegistrationManager.INSTANCE.register();
    }

    private String requestToken(Intent work) {
        Intent request = PushUtils.resolveMessagingServiceIntent(this, new Intent("com.google.android.c2dm.intent.REGISTER"));
        if (request == null) {
            Logger.warn("PIOGCMRIS rT push service not found");
            return null;
        }
        // The extras of the work intent are forwarded as the extras of the REGISTER request.
        request.putExtras(work);
        final String[] token = new String[1];
        final CountDownLatch answered = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent answer) {
                token[0] = answer.getStringExtra("registration_id");
                answered.countDown();
            }
        };
        // The receiver is registered before the request starts, so an early answer is not missed.
        // It is exported because the answer is broadcast from another app.
        ContextCompat.registerReceiver(this, receiver, new IntentFilter("com.google.android.c2dm.intent.REGISTRATION"),
                ContextCompat.RECEIVER_EXPORTED);
        try {
            // A null from startService means no service was started. The method then skips the
            // wait and the token stays null, which leads to a retry.
            if (startService(request) != null) {
                answered.await(ConfigManager.INSTANCE.getTimeoutSeconds(), TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Logger.debug("PIOGCMRIS rT interrupted");
        } finally {
            unregisterReceiver(receiver);
        }
        return token[0];
    }

    private void scheduleRetry() {
        // The backoff uses the count before it is incremented, so the first failure uses attempt
        // 0.
        long backoff = PushUtils.computeBackoff(attempt++);
        DeviceDataProvider.INSTANCE.setRetryBackoffTime(backoff);
        Logger.info("PIOGCMRIS sR retrying registration in " + backoff + " ms");
        Intent retry = new Intent("com.evdenor.manager.push.intent.RETRY");
        retry.addCategory(getPackageName());
        retry.setPackage(getPackageName());
        // Request code 0 and an equal intent give the same PendingIntent each time, so a new alarm
        // replaces a pending one instead of adding another. ELAPSED_REALTIME does not wake the
        // device.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, retry, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, pending);
    }
}
