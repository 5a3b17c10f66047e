package com.evdenor.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from a notification: keeps the push's engagement id and opens the app's launch activity
 * with the push extras, marked as a push app open.
 */
public class EvdeNorActivityLauncher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent push = getIntent();
        EngagementManager.getInstance(getApplicationContext()).storeEngagementFromIntent(push);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            if (push.getExtras() != null) {
                launch.putExtras(push.getExtras());
            }
            launch.putExtra("evdeNorLaunchSource", "pushNotification");
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(launch);
        }
        finish();
    }
}
