/*
 * Drives the configuration and registration paths against the test server and checks what the SDK
 * stores, sends and reports through Calls. It covers the config asset and each ConfigError, an
 * account switch through unregister, the daily remote config fetch, push token retrieval and its
 * retry, push service detection, and the registration form. Results that arrive on other threads
 * are polled with TestSdk.await. Short sleeps give an unwanted extra request time to appear before
 * requests are counted.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;

import com.evdenor.stubs.PlayServicesStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

import model.PreferenceDeclaration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Configure, remote config, push service and token, registration.
 */
public class ConfigRegistrationTest extends StandInTestBase {

    private final Calls calls = new Calls();

    /**
     * Launching a MAIN/LAUNCHER activity counts as an app open; the fetch test relies on it to
     * start the remote config fetch.
     */
    private static void openApp() {
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    @Test
    public void configureReadsTheAssetAtStartAndReportsEachConfigError() {
        // The first getInstance has already read the config asset, so the key and the token are
        // set before any configure call.
        EvdeNorManager manager = EvdeNorManager.getInstance(TestSdk.app());
        assertEquals(TestSdk.API_KEY, manager.getApiKey());
        assertEquals("TOKEN1", ConfigManager.INSTANCE.getAccountToken());

        // The log is checked without awaiting, so configure reports the asset and validation
        // outcomes before it returns.
        manager.configure("evdenor_config.json", calls);
        manager.configure("missing.json", calls);
        manager.configure("config_no_token.json", calls);
        manager.configure("config_no_key.json", calls);
        assertEquals(java.util.Arrays.asList("complete", "error:Unable to read the config file",
                "error:Invalid Account Token", "error:Invalid API Key"), calls.log);
    }

    @Test
    public void anotherAccountUnregistersTheOldOneFirstAndAFailedUnregisterKeepsIt() throws Exception {
        EvdeNorManager manager = TestSdk.start(server);
        // Sets up a 500 answer for one unregister ("d") request, so the first account switch
        // fails.
        server.fail("d", 500, 1);
        manager.configure("config_other.json", calls);
        TestSdk.await(() -> !calls.log.isEmpty());
        // A failed unregister aborts the switch, and the old API key stays.
        assertEquals("error:SDK configuration failed", calls.last());
        assertEquals(TestSdk.API_KEY, manager.getApiKey());

        // Retrying the same file now unregisters the old account first, with reason "switch", and
        // then adopts the new key; requests("d").get(1) is that second unregister.
        manager.configure("config_other.json", calls);
        TestSdk.await(() -> calls.log.size() == 2);
        assertEquals("complete", calls.last());
        assertEquals("XYZ789_android", manager.getApiKey());
        assertEquals("switch", server.requests("d").get(1).form().get("reason"));
    }

    @Test
    public void overwriteWithoutProjectIdKeepsTheOldSettings() throws Exception {
        TestSdk.start(server);
        // An empty google projectId makes overwriteConfig ignore the whole config, so even the new
        // apiKey K2 is not taken.
        ConfigManager.INSTANCE.overwriteConfig(new PushConfig("{\"evdenor\":{\"apiKey\":\"K2\",\"accountToken\":\"T2\"},"
                + "\"google\":{\"projectId\":\"\"}}"));
        assertEquals(TestSdk.API_KEY, ConfigManager.INSTANCE.getApiKey());
    }

    @Test
    public void appOpenFetchesTheRemoteConfigOncePerDayAndAFailureClearsTheStamp() throws Exception {
        // The served config carries project id "999", which lets the test see when the fetch has
        // landed.
        server.putConfig(TestSdk.API_KEY, TestSdk.TOKEN, "999", server.apiHost());
        TestSdk.start(server);
        openApp();
        TestSdk.await(() -> "999".equals(ConfigManager.INSTANCE.getProjectId()));
        // The fetch stamp is stored under the token and the API key joined with no separator.
        String stampKey = TestSdk.TOKEN + TestSdk.API_KEY;
        assertNotNull(ConfigManager.INSTANCE.getLastFetchDate(stampKey));

        // A second app open on the same day must not fetch again; the sleep lets a stray request
        // arrive before counting.
        EvdeNorManager.getInstance(TestSdk.app()).trackEvent("$ExplicitAppOpen");
        Thread.sleep(300);
        assertEquals(1, server.requests("fc").size());

        // Backdating the stamp makes it stale, so the next app open fetches. Because that fetch is
        // answered with 500, the stamp is cleared rather than kept.
        ConfigManager.INSTANCE.setRawValue(stampKey, "2020-01-01T00:00:00+0000");
        server.fail("fc", 500, 1);
        EvdeNorManager.getInstance(TestSdk.app()).trackEvent("$PushAppOpen");
        TestSdk.await(() -> ConfigManager.INSTANCE.getLastFetchDate(stampKey) == null);
        assertEquals(2, server.requests("fc").size());
    }

    @Test
    @Config(shadows = PlayServicesStandIn.class)
    public void playServicesTokenIsStoredAndRegistersTheDevice() throws Exception {
        PlayServicesStandIn.install(TestSdk.app());
        TestSdk.start(server);
        openApp();
        JobScheduler jobs = (JobScheduler) TestSdk.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Opening the app with PlayServicesStandIn installed leaves the job with id 5000 pending.
        assertNotNull(jobs.getPendingJob(5000));

        PIOGCMRegistrationIntentService service = Robolectric.buildService(PIOGCMRegistrationIntentService.class).create().get();
        // onHandleWork runs on a second thread while this thread supplies the registration answer.
        Thread work = new Thread(() -> service.onHandleWork(new Intent().putExtra("sender", "100200300")));
        work.start();
        String[] token = new String[1];
        // answerRegistration is polled until it returns a token, and the first non-null value is
        // kept in token[0].
        TestSdk.await(() -> (token[0] = token[0] != null ? token[0] : PlayServicesStandIn.answerRegistration(TestSdk.app())) != null);
        TestSdk.await(() -> !server.requests("r").isEmpty());
        work.join();
        String deviceId = DeviceDataProvider.INSTANCE.getDeviceId();
        assertEquals(token[0], DeviceDataProvider.INSTANCE.getDeviceToken());
        // The token is sent as field "dt" in the registration stored for this device id.
        assertEquals(token[0], server.registrations().get(deviceId).get("dt"));
    }

    @Test
    @Config(shadows = PlayServicesStandIn.class)
    public void noTokenSchedulesTheRetryBroadcastAndTheRetryRegistersAgain() throws Exception {
        TestSdk.start(server);
        PIOGCMRegistrationIntentService service = Robolectric.buildService(PIOGCMRegistrationIntentService.class).create().get();
        // With no answer given, no token arrives, and the call returns after scheduling an alarm
        // whose PendingIntent carries the RETRY action.
        service.onHandleWork(new Intent().putExtra("sender", "100200300"));
        AlarmManager alarms = (AlarmManager) TestSdk.app().getSystemService(Context.ALARM_SERVICE);
        Intent retry = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.evdenor.manager.push.intent.RETRY", retry.getAction());

        // Receiving the retry twice must still leave exactly one registered receiver for that
        // action, and job 5000 must be rescheduled.
        new RetryReceiver().onReceive(TestSdk.app(), retry);
        new RetryReceiver().onReceive(TestSdk.app(), retry);
        assertEquals(1, shadowOf(TestSdk.app()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction(retry.getAction())).count());
        JobScheduler jobs = (JobScheduler) TestSdk.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(5000));
    }

    @Test
    public void detectionReportsNoServiceOrAdm() {
        EvdeNorManager manager = EvdeNorManager.getInstance(TestSdk.app());
        // Setting the callback runs detection at once, so the result is in the log without
        // waiting. The codes 9 and 1 are what the bundle holds when neither service is present.
        manager.setNotificationServiceCallback(calls);
        assertEquals("unavailable:GCM=9,ADM=1", calls.last());

        // Declaring the ADM receive permission is enough for detection to report ADM.
        PermissionInfo adm = new PermissionInfo();
        adm.name = "com.amazon.device.messaging.permission.RECEIVE";
        shadowOf(TestSdk.app().getPackageManager()).addPermissionInfo(adm);
        manager.setNotificationServiceCallback(calls);
        assertEquals("service:ADM", calls.last());
    }

    @Test
    public void registerPostsTheProvidersDataAndSkipsAnUnchangedPayload() throws Exception {
        EvdeNorManager manager = TestSdk.start(server);
        manager.setCategories(Collections.singletonList("news"));
        manager.declarePreference("color", "Colour", PreferenceDeclaration.Type.STRING);
        manager.setPreference("color", "red");
        manager.setUserId("user-1");
        manager.setAdId("ad-1");
        manager.setEdti("edti-1");

        manager.register(calls);
        assertEquals("failure:Device Token Unavailable", calls.last());

        DeviceDataProvider.INSTANCE.setRegistrationKey("tok-1");
        manager.register(calls);
        TestSdk.await(() -> calls.log.size() == 2);
        assertEquals("success", calls.last());
        Map<String, String> sent = server.registrations().get(DeviceDataProvider.INSTANCE.getDeviceId());
        assertEquals("tok-1", sent.get("dt"));
        assertEquals("user-1", sent.get("usr"));
        assertEquals("news", sent.get("c"));
        assertEquals("ad-1", sent.get("adid"));
        assertEquals("edti-1", sent.get("edti"));
        // Preferences are sent as a JSON object under "npref". "loc" is "N" here, while
        // CrashAndLocationTest sees "W" once fine location is granted and in use.
        assertEquals("{\"color\":\"red\"}", sent.get("npref"));
        assertEquals("6.52", sent.get("libv"));
        assertEquals("N", sent.get("loc"));
        assertNotNull(sent.get("perm"));

        // An unchanged payload reports success without posting; the sleep gives a stray request
        // time to appear before the count is checked at 1.
        manager.register(calls);
        assertEquals("success", calls.last());
        Thread.sleep(300);
        assertEquals(1, server.requests("r").size());

        // A plain unregister sends no "reason", unlike the account switch.
        manager.unregister(calls);
        TestSdk.await(() -> calls.log.size() == 4);
        assertEquals("success", calls.last());
        assertNull(server.requests("d").get(0).form().get("reason"));
        // Clearing the ad id changes the payload, so register posts again, and an empty ad id is
        // left out of the form.
        manager.setAdId("");
        manager.register(calls);
        TestSdk.await(() -> server.requests("r").size() == 2);
        assertNull(server.requests("r").get(1).form().get("adid"));
    }
}
