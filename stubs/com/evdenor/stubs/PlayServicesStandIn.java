/*
 * Lets Robolectric tests run the SDK's push registration without real Play services; call
 * install() before the SDK registers, then answerRegistration().
 */
package com.evdenor.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google Play services and its push service. As a Robolectric shadow
 * (@Config(shadows = PlayServicesStandIn.class)) it makes Play services present. install() puts the
 * push service's registration service into the package manager; answerRegistration() plays that
 * service for the REGISTER request the SDK started: it makes a token for the sender and sends it
 * back in the REGISTRATION broadcast, as the push service does.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServicesStandIn {

    private static final ComponentName REGISTRATION_SERVICE =
            new ComponentName("com.google.android.gms", "com.google.android.gms.gcm.RegistrationService");

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS whatever the context, unlike the real GoogleApiAvailability, which checks
        // Play services on the device.
        return ConnectionResult.SUCCESS;
    }

    public static void install(Application app) {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(REGISTRATION_SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(REGISTRATION_SERVICE,
                new IntentFilter("com.google.android.c2dm.intent.REGISTER"));
    }

    /**
     * Answers the next REGISTER request started at the push service; returns the token, or null
     * when none was started.
     */
    public static String answerRegistration(Application app) {
        Intent request = shadowOf(app).getNextStartedService();
        if (request == null || !"com.google.android.c2dm.intent.REGISTER".equals(request.getAction())) {
            return null;
        }
        String token = "tok-" + request.getStringExtra("sender") + "-" + UUID.randomUUID();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", token));
        return token;
    }
}
