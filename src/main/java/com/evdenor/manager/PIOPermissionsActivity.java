/*
 * Requests the permissions passed in the extra and closes itself whatever the outcome. Only the
 * first permission's result decides whether location updates start, and an empty or missing list
 * makes the activity finish at once.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks for the permissions in the "permission" extra; location updates start once they are
 * granted.
 */
public class PIOPermissionsActivity extends Activity {

    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("permission");
        if (permissions == null || permissions.length == 0) {
            finish();
            return;
        }
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request is cancelled, so the length check keeps index 0
        // valid.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationTracker.INSTANCE.startLocationUpdates();
        }
        finish();
    }
}
