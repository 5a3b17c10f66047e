/*
 * Checks which app-open events are recorded, how tracked events are batched and deleted, and what
 * happens with no connectivity, all through the SDK and the server from the base class. Each test
 * starts the SDK and drives activities with Robolectric. The server's requests are read back by
 * name, and TestSdk.await waits on a condition. startAndObserve adds an EventStore observer only
 * after start, so tracked collects, in order, the name of every event stored afterwards.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App opens, tracked events and their batches, connectivity.
 */
public class EventsTest extends StandInTestBase {

    /**
     * Event names appended by the observer in the order EventStore reports them; JUnit creates a
     * new instance for each test, so the list starts empty every time.
     */
    private final List<String> tracked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs before each test body, so the server already holds this time when TestSdk.start
        // makes its first request.
        server.setNextRequestTime("2099-01-01T00:00:00Z");
    }

    private void startAndObserve() throws Exception {
        TestSdk.start(server);
        EventStore.INSTANCE.addObserver(event -> tracked.add(event.getName()));
    }

    private static void resume(Intent intent) {
        Robolectric.buildActivity(Activity.class, intent).setup();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void notificationOpenIsAPushAppOpenAndTheLauncherActivityIsNotCounted() throws Exception {
        startAndObserve();
        TestSdk.addLauncherActivity();

        // Opening EvdeNorActivityLauncher with an "ei" extra records no event yet but stores the
        // value under "evdenor_eid"; the $PushAppOpen event comes only when the activity it
        // started is resumed.
        Robolectric.buildActivity(EvdeNorActivityLauncher.class,
                new Intent(TestSdk.app(), EvdeNorActivityLauncher.class).putExtra("ei", "E-42")).setup();
        assertTrue(tracked.isEmpty());
        assertEquals("E-42", new Preferences(TestSdk.app()).getString("evdenor_eid"));

        resume(shadowOf(TestSdk.app()).getNextStartedActivity());
        assertEquals(Arrays.asList("$PushAppOpen"), tracked);
        assertEquals(ActivityTracker.AppState.OPEN, ActivityTracker.INSTANCE.getAppState());
    }

    @Test
    public void launchSourcesDecideTheAppOpenEvent() throws Exception {
        startAndObserve();
        resume(launcher());
        // Of these four resumes, the plain launcher intent gives $ExplicitAppOpen and the VIEW
        // intent with source "deeplink" gives $DeepLinkAppOpen; the launcher with source "widget"
        // and the SEND intent add nothing, as the assertion below proves.
        resume(new Intent(Intent.ACTION_VIEW).putExtra("evdeNorLaunchSource", "deeplink"));
        resume(launcher().putExtra("evdeNorLaunchSource", "widget"));
        resume(new Intent(Intent.ACTION_SEND));
        assertEquals(Arrays.asList("$ExplicitAppOpen", "$DeepLinkAppOpen"), tracked);
    }

    @Test
    public void trackedEventGoesInABatchThatIsDeletedAfterTheAnswer() throws Exception {
        EvdeNorManager manager = TestSdk.start(server);
        manager.trackEvent("Purchase");
        TestSdk.await(() -> !server.requests("events").isEmpty());
        // An empty store after the answer shows the batch was removed, not kept for another send.
        TestSdk.await(() -> !EventStore.INSTANCE.hasEvents());

        JSONObject batch = new JSONObject(server.requests("events").get(0).body);
        assertEquals(DeviceDataProvider.INSTANCE.getDeviceId(), batch.getJSONObject("global").getString("client_id"));
        JSONObject event = server.events().get(0);
        assertEquals("Purchase", event.getString("type"));
        assertEquals(EventStore.INSTANCE.getSessionId(), event.getString("session_id"));

        // A failed answer deletes the batch too.
        server.fail("events", 500, 1);
        manager.trackEvent("Share");
        TestSdk.await(() -> server.requests("events").size() == 2);
        TestSdk.await(() -> !EventStore.INSTANCE.hasEvents());
    }

    @Test
    public void offlineNothingIsSentAndRegainedConnectivityResendsWhatWaited() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) TestSdk.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With every network cleared before start, the SDK sees no connectivity from its first
        // step.
        shadowOf(connectivity).clearAllNetworks();
        EvdeNorManager manager = TestSdk.start(server);
        resume(launcher());
        manager.trackEvent("Purchase");
        DeviceDataProvider.INSTANCE.setRegistrationKey("tok-1");
        manager.register(null);
        // The sleep and an await whose condition is already true give any queued work time to run,
        // so an empty request list really means nothing was sent.
        Thread.sleep(300);
        TestSdk.await(() -> true);
        assertTrue(server.requests().isEmpty());
        assertTrue(EventStore.INSTANCE.hasEvents());

        // Adding a connected Wi-Fi network and broadcasting CONNECTIVITY_ACTION is the only
        // change; the waiting "fc", "r" and "events" requests must then all reach the server.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), wifi);
        TestSdk.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSdk.await(() -> !server.requests("fc").isEmpty() && !server.requests("r").isEmpty()
                && !server.requests("events").isEmpty());
        TestSdk.await(() -> !EventStore.INSTANCE.hasEvents());
        assertFalse(server.events().isEmpty());
    }
}
