/*
 * Routes a carousel click by its click_src extra: image clicks go to the push receiver's click
 * handling, nav clicks update the carousel, and any other value is ignored.
 */
package com.evdenor.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dl.ViewIds;

/**
 * Clicks on a carousel notification: an image opens its link, the navigation controls move the
 * carousel.
 */
public class PIORemoteViewClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EvdeNorManager.getInstance(context);
        String source = intent.getStringExtra("click_src");
        if ("image".equals(source)) {
            PushReceiver.INSTANCE.handleClickIntent(context, intent);
        } else if ("nav".equals(source)) {
            // With no nav_id extra, both direction flags are false; a missing notificationId
            // arrives as -1.
            int navId = intent.getIntExtra("nav_id", 0);
            PushReceiver.INSTANCE.updateCarousel(context, intent.getIntExtra("notificationId", -1),
                    navId == ViewIds.navNext, navId == ViewIds.navPrevious);
        }
    }
}
