/*
 * Fired by the retry alarm; it only logs and passes false to the registration manager's
 * onAppOpened.
 */
package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dl.Logger;

/**
 * On the RETRY broadcast, registers with the notification service again.
 */
public class RetryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("PIORR oR retrying registration");
        RegistrationManager.INSTANCE.onAppOpened(false);
    }
}
