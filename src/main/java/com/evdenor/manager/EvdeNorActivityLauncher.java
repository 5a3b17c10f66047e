/*
 * Serves as a pass-through screen for notification taps: it records the engagement, tries the
 * button's action URI, falls back to the app's launch intent, and finishes itself whatever
 * happened.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Opened from a notification: keeps the push's engagement id and opens the tapped button's action,
 * or the app's launch activity when the action is empty or no app handles it, with the push extras,
 * marked as a push app open.
 */
public class EvdeNorActivityLauncher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent push = getIntent();
        // Stored first, so the engagement is kept even when no activity can be opened.
        EngagementManager.getInstance(getApplicationContext()).storeEngagementFromIntent(push);
        String action = push.getStringExtra("orcl_btn_action");
        if (TextUtils.isEmpty(action) || !open(new Intent(Intent.ACTION_VIEW, Uri.parse(action)), push)) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // A null launch intent means nothing is opened at all.
            if (launch != null) {
                open(launch, push);
            }
        }
        finish();
    }

    private boolean open(Intent intent, Intent push) {
        if (push.getExtras() != null) {
            intent.putExtras(push.getExtras());
        }
        // Set after the push extras are copied, so it overrides any push extra of the same name.
        intent.putExtra("evdeNorLaunchSource", "pushNotification");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
