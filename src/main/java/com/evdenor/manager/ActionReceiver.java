/*
 * Hands each received broadcast intent to a NotificationImageFetchTask built on the application
 * context, and answers an ordered broadcast with RESULT_OK so later receivers see a successful
 * result.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        NotificationImageFetchTask task = new NotificationImageFetchTask(context.getApplicationContext());
        task.execute(new Intent[]{intent});
        if (this.isOrderedBroadcast()) {
            this.setResult(Activity.RESULT_OK, null, null);
        }
    }
}
