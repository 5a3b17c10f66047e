/*
 * Launch activity of the example app: on creation it starts the SDK through EvdeNorManager, sets
 * the category list and user id, then tracks a SignUp event.
 */
package com.evdenor.example;

import android.app.Activity;
import android.os.Bundle;

import com.evdenor.manager.EvdeNorManager;

import java.util.Collections;

/**
 * The example app: its launch activity starts the SDK, which reads the app's evdenor_config.json
 * (pointing at the stand-in server), and tracks a sign-up.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstance comes first because it starts every SDK part that the later calls reach.
        EvdeNorManager manager = EvdeNorManager.getInstance(this);
        manager.setCategories(Collections.singletonList("sports"));
        manager.setUserId("example-user");
        manager.trackEvent("SignUp");
    }
}
