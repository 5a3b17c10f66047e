/*
 * Exercises the crash logger and the SDK's use of location. A crash is simulated by calling the
 * default uncaught-exception handler directly. Each crash writes a .piotrace JSON file in the app
 * files directory, which the next app open posts to "ce" and deletes once the post succeeds. The
 * location tests feed fixes through the Robolectric LocationManager shadow and check the
 * registration fields and the permission request flow.
 */
package com.evdenor.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Crash logs and location.
 */
public class CrashAndLocationTest extends StandInTestBase {

    private EvdeNorManager manager;
    private final Calls calls = new Calls();

    @Before
    public void setUp() throws Exception {
        manager = TestSdk.start(server);
    }

    private static String[] traces() {
        return TestSdk.app().getFilesDir().list((dir, name) -> name.endsWith(".piotrace"));
    }

    private static void crash() {
        // Calling the default handler directly records a trace while the test thread keeps
        // running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndSentOnTheNextAppOpen() throws Exception {
        crash();
        String[] files = traces();
        assertEquals(1, files.length);
        // Reads the trace back through Preferences.readFile, which takes a WeakReference to the
        // context.
        JSONObject trace = new JSONObject(new Preferences(TestSdk.app())
                .readFile(new java.lang.ref.WeakReference<Context>(TestSdk.app()), files[0]));
        assertEquals(files[0], trace.getString("crashId") + ".piotrace");
        assertTrue(trace.getString("stackTrace").contains("boom"));
        assertEquals("6.52", trace.getString("sdkVer"));
        assertEquals("35", trace.getString("osVer"));

        // The first post is answered with 500, so the trace file must survive until the next app
        // open.
        server.fail("ce", 500, 1);
        manager.trackEvent("$ExplicitAppOpen");
        TestSdk.await(() -> server.requests("ce").size() == 1);
        assertEquals(1, traces().length);

        manager.trackEvent("$PushAppOpen");
        TestSdk.await(() -> traces().length == 0);
        // The second request's body carries the device id and a crash list with the same crashId.
        JSONObject sent = new JSONObject(server.requests("ce").get(1).body);
        assertEquals(DeviceDataProvider.INSTANCE.getDeviceId(), sent.getString("deviceId"));
        assertEquals(trace.getString("crashId"), sent.getJSONArray("crashLogs").getJSONObject(0).getString("crashId"));
    }

    @Test
    public void atMostTenTracesAreKeptAndDisablingDeletesThem() {
        // Eleven crashes leave ten files, so at most ten traces are kept.
        for (int i = 0; i < 11; i++) {
            crash();
        }
        assertEquals(10, traces().length);
        // Disabling deletes the existing traces and stops new ones from being written.
        manager.setCrashLoggingEnabled(false);
        assertEquals(0, traces().length);
        crash();
        assertEquals(0, traces().length);
    }

    private static void fix(LocationManager locations, java.util.List<String> providers, double lat, double lon) {
        for (String provider : providers) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            // Time 1000 is what the registration later sends as "lt".
            location.setTime(1000);
            shadowOf(locations).simulateLocation(location);
        }
    }

    @Test
    public void registrationCarriesTheFixAndItsPermissionStateAndSmallMovesDoNotRegisterAgain() throws Exception {
        LocationManager locations = (LocationManager) TestSdk.app().getSystemService(Context.LOCATION_SERVICE);
        // Only the first provider has a fix; the ones after it have none.
        assertTrue(locations.getProviders(false).size() > 1);
        fix(locations, locations.getProviders(false).subList(0, 1), 52.0, 13.0);
        manager.setUseLocation(true);
        shadowOf(TestSdk.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceDataProvider.INSTANCE.setRegistrationKey("tok-1");
        manager.register(calls);
        TestSdk.await(() -> "success".equals(calls.last()));
        Map<String, String> sent = server.requests("r").get(0).form();
        assertEquals("52.0", sent.get("lat"));
        assertEquals("13.0", sent.get("lon"));
        assertEquals("1000", sent.get("lt"));
        // With fine location granted and location in use, "loc" becomes "W".
        assertEquals("W", sent.get("loc"));

        // A move of 0.001 degree of latitude, about 111 m, does not re-register. A move of 0.01
        // degree, about 1.1 km, does, so the move threshold lies between the two.
        LocationTracker.INSTANCE.onLocationChanged(at(52.001, 13.0));
        manager.register(calls);
        Thread.sleep(200);
        assertEquals(1, server.requests("r").size());
        LocationTracker.INSTANCE.onLocationChanged(at(52.01, 13.0));
        manager.register(calls);
        TestSdk.await(() -> server.requests("r").size() == 2);
    }

    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void requestingLocationAsksForTheDeclaredPermissionAndTheFirstFixStopsUpdates() throws Exception {
        String fine = Manifest.permission.ACCESS_FINE_LOCATION;
        // Declaring only fine location in the package info makes it the sole permission the SDK
        // asks for.
        shadowOf(TestSdk.app().getPackageManager()).getInternalMutablePackageInfo(TestSdk.app().getPackageName())
                .requestedPermissions = new String[]{fine};
        manager.requestLocationPermission();
        Intent asked = shadowOf(TestSdk.app()).getNextStartedActivity();
        assertArrayEquals(new String[]{fine}, asked.getStringArrayExtra("permission"));

        PIOPermissionsActivity activity = Robolectric.buildActivity(PIOPermissionsActivity.class, asked).setup().get();
        assertArrayEquals(new String[]{fine}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(TestSdk.app()).grantPermissions(fine);
        // The result is delivered by hand; request code 1 with a grant makes the activity finish.
        activity.onRequestPermissionsResult(1, new String[]{fine}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());

        LocationManager locations = (LocationManager) TestSdk.app().getSystemService(Context.LOCATION_SERVICE);
        // The grant starts GPS updates, and one fix on every provider must then remove them.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).size() > 0);
        fix(locations, locations.getProviders(false), 1.0, 2.0);
        TestSdk.await(() -> shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
