/*
 * Handles work intents carrying an evdenor_uri extra. A URI that PushUtils.isShowIamUri accepts is
 * turned into an InAppMessageAction and shown by EvdeNorContainerLauncher on the main thread. Any
 * other URI is opened with ACTION_VIEW.
 */
package com.evdenor.manager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import dl.Logger;
import el.InAppMessageAction;
import ui.MessageDisplayType;

/**
 * Runs the URI of an event action: a show_iam URI becomes an in-app message (its "type" and
 * "html" query parameters), shown on the main thread; any other URI is opened.
 */
public class EvdeNorUrlHandlerService extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String uriString = intent.getStringExtra("evdenor_uri");
        // A missing or empty extra ends the work with nothing done.
        if (TextUtils.isEmpty(uriString)) {
            return;
        }
        Uri uri = Uri.parse(uriString);
        if (PushUtils.isShowIamUri(this, uri)) {
            String type = uri.getQueryParameter("type");
            // A missing type, or one parseDisplayType does not map, stops here with only a log
            // line; html may still be null.
            MessageDisplayType displayType = type == null ? null : PushUtils.parseDisplayType(type);
            if (displayType == null) {
                Logger.debug("PIOUHS oHW unknown display type: " + type);
                return;
            }
            final InAppMessageAction action = new InAppMessageAction(displayType, uri.getQueryParameter("html"));
            final EvdeNorContainerLauncher launcher = new EvdeNorContainerLauncher(getApplicationContext());
            // Showing is posted to the main thread because onHandleWork runs on a background
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    launcher.showMessage(action);
                }
            });
        } else {
            Intent view = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is required when starting an activity from a service context.
            view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(view);
            } catch (ActivityNotFoundException e) {
                Logger.debug("PIOUHS oHW no activity for " + uriString);
            }
        }
    }
}
