/*
 * Takes a push intent through these steps in order: an optional hold while rich pushes are
 * delayed, a check that a message text exists, and building the notification with its content
 * intent, category buttons and optional carousel. It then posts the notification and hands the
 * same intent to the registered push handlers on the main thread. The background step always
 * returns the intent it was given, so the handlers get it whether the push was shown, held or
 * skipped. Request codes and notification ids come from a counter kept in NotificationSettings,
 * which the task advances after each shown push.
 */
package com.evdenor.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import dl.Logger;

/**
 * Builds and posts the notification of a push intent off the main thread (carousel images are
 * downloaded), then hands the intent to the push handlers on the main thread.
 */
class NotificationImageFetchTask extends AsyncTask<Intent, Void, Intent> {

    /**
     * Used both as the channel id and as the group key for stacked notifications.
     */
    private static final String CHANNEL_ID = "evdenor";

    private final Context context;

    NotificationImageFetchTask(Context context) {
        this.context = context;
    }

    @Override
    protected Intent doInBackground(Intent... intents) {
        Intent intent = intents[0];
        // The returned instance is not used; the call is made before any other singleton is read.
        EvdeNorManager.getInstance(context);
        // While the app holds rich pushes back, the push is kept (as its intent URI) to be sent later.
        if (PushReceiver.INSTANCE.isRichPushDelayed()) {
            PushReceiver.INSTANCE.saveDelayedRichPush(intent.toUri(0), intent.getStringExtra(EvdeNorManager.eiKey));
            return intent;
        }
        String message = intent.getStringExtra("message");
        if (TextUtils.isEmpty(message)) {
            Logger.debug("PIONIFT dIB no message to show");
            return intent;
        }
        NotificationSettings settings = NotificationSettings.INSTANCE;
        // Stacked pushes each get their own id from the stored counter; an unstacked push takes 0,
        // which no stacked push takes, and replaces only the last unstacked one. Every push takes its
        // request codes (body and buttons) from the counter too.
        int requestCode = settings.getNotificationCount() + 1;
        // Example: with a stored count of 4 and a category of two buttons, the body uses request
        // code 5 and the buttons use 6 and 7, and 7 is stored. A stacked push gets id 5; an
        // unstacked one gets id 0.
        int notificationId = settings.isStackNotifications() ? requestCode : 0;
        // FLAG_IMMUTABLE exists only from API 23. FLAG_UPDATE_CURRENT makes a reused request code
        // carry this push's extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

        // Channels exist from API 26. Creating a channel that already exists with this id does not
        // fail, so it is done for every push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The small icon falls back in order: the configured icon, then the app's icon, then the
        // platform default when the app's icon is 0.
        int smallIcon = settings.getSmallIconRes() != 0 ? settings.getSmallIconRes() : context.getApplicationInfo().icon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon != 0 ? smallIcon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, launcherIntent(intent), flags));
        if (settings.getLargeIconRes() != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), settings.getLargeIconRes()));
        }
        if (settings.getSmallIconColor() != 0) {
            builder.setColor(settings.getSmallIconColor());
        }
        if (settings.isStackNotifications()) {
            builder.setGroup(CHANNEL_ID);
        }

        ButtonCategory category = PushReceiver.INSTANCE.getNotificationCategory(intent.getStringExtra("orcl_category"));
        if (category != null) {
            for (ActionPayload button : category.getButtons()) {
                // Each button opens the same launcher with all the push extras plus its own
                // action. It gets its own request code, so its PendingIntent is not merged with
                // the body's.
                Intent buttonIntent = launcherIntent(intent).putExtra("orcl_btn_action", button.getAction());
                builder.addAction(0, button.getLabel(),
                        PendingIntent.getActivity(context, ++requestCode, buttonIntent, flags));
            }
        }

        if (intent.hasExtra("rsys_acar")) {
            // The carousel builder receives the notification id and the builder; when it returns
            // null, the notification keeps its default expanded view.
            RemoteViews carousel = PushReceiver.INSTANCE.buildNotification(intent, notificationId, builder);
            if (carousel != null) {
                builder.setCustomBigContentView(carousel);
            }
        }

        // The counter moves past the buttons' request codes too, so the next push shares no
        // PendingIntent with this one.
        settings.setNotificationCount(requestCode);

        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        return intent;
    }

    /**
     * Copies every extra of the push and adds NEW_TASK, which is required to start an activity
     * from a non-activity context.
     */
    private Intent launcherIntent(Intent push) {
        Intent intent = new Intent(context, EvdeNorActivityLauncher.class);
        intent.putExtras(push);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Runs on the main thread after doInBackground, for every path, including the held and
     * message-less ones.
     */
    @Override
    protected void onPostExecute(Intent intent) {
        PushHandlerRegistry.INSTANCE.dispatchIntent(context, intent);
    }
}
