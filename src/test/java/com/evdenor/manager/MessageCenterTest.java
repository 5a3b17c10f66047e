/*
 * Covers the message center and the badge count against the server from the base class. setUp
 * starts the SDK and keeps the device id. Messages added on the server belong to a device and
 * optionally a user, and an app open, either a launcher activity or a tracked $ExplicitAppOpen,
 * triggers the "i" fetch. The Calls helper records each callback as a string in log, and last()
 * gives the newest entry. Engagements go out in "id" and "io" requests with JSON bodies.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.Intent;

import com.evdenor.manager.exception.PIOMCMessageException;
import com.evdenor.stubs.EvdeNorServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Message center and badge count.
 */
public class MessageCenterTest extends StandInTestBase {

    /**
     * SENT and EXPIRY write the UTC offset differently, as +0000 and +00:00, so messages in the
     * tests carry both forms.
     */
    private static final String SENT = "2020-01-01T00:00:00+0000";
    private static final String EXPIRY = "2099-01-01T00:00:00+00:00";

    private EvdeNorManager manager;
    private String deviceId;
    private final Calls calls = new Calls();

    @Before
    public void setUp() throws Exception {
        server.setNextRequestTime("2099-01-01T00:00:00+0000");
        manager = TestSdk.start(server);
        deviceId = DeviceDataProvider.INSTANCE.getDeviceId();
    }

    private static void openApp() {
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /**
     * fail throws an AssertionError, which is an Error and not an Exception, so it escapes the
     * catch and fails the test when nothing is thrown; any other exception type fails the
     * instanceof check.
     */
    private static void assertThrowsSdk(Runnable call) {
        try {
            call.run();
            fail("no exception");
        } catch (Exception e) {
            assertTrue(e instanceof PIOMCMessageException);
        }
    }

    @Test
    public void appOpenFetchesTheMessagesThatAreReturnedPerCenterWithRichContentAndEngagements() throws Exception {
        server.putPage("/rich/M1", "<h1>Rich</h1>");
        // M3 has already expired and M4 belongs to another device, so the update reports only
        // Primary and Promo. M2's empty expiry does not exclude it.
        server.addMessage("M1", "Primary", deviceId, "", "Hello", SENT, EXPIRY, server.url("/rich/M1"));
        server.addMessage("M2", "Promo", deviceId, "", "Deal", SENT, "", null);
        server.addMessage("M3", "Primary", deviceId, "", "Old", SENT, "2020-02-01T00:00:00+00:00", null);
        server.addMessage("M4", "Primary", "other-device", "", "Not mine", SENT, EXPIRY, null);
        manager.setMessageCenterEnabled(true);
        manager.addMessageCenterListener(calls);
        openApp();
        TestSdk.await(() -> !calls.log.isEmpty());
        assertEquals("updated:[Primary, Promo]", calls.last());
        EvdeNorServer.Request fetch = server.requests("i").get(0);
        assertEquals("2", fetch.query.get("ver"));
        assertEquals(deviceId, fetch.query.get("deviceId"));
        assertEquals("ORCL_RI_ALL", fetch.query.get("inbox"));

        // A null center name answers Primary's messages; passing a null callback for Promo throws
        // PIOMCMessageException.
        manager.getInboxMessages(null, calls);
        assertEquals("inbox:Primary:1", calls.last());
        assertEquals("Hello", calls.inbox.get(0).getSubject());
        manager.getInboxMessages("Promo", calls);
        assertEquals("inbox:Promo:1", calls.last());
        assertThrowsSdk(() -> manager.getInboxMessages("Promo", null));

        manager.getRichContent("M1", calls);
        TestSdk.await(() -> calls.last().startsWith("rich:"));
        assertEquals("rich:M1:<h1>Rich</h1>", calls.last());
        // Reflection reads MessageCenterManager's richContentCallbacks map, which must be empty
        // once the rich content for M1 has been delivered.
        java.lang.reflect.Field callbacks = MessageCenterManager.class.getDeclaredField("richContentCallbacks");
        callbacks.setAccessible(true);
        assertTrue(((java.util.Map<?, ?>) callbacks.get(MessageCenterManager.getInstance(TestSdk.app()))).isEmpty());

        // Calling onMessageCenterViewVisible twice, or onMessageCenterViewFinished twice, throws.
        // Two display engagements for M1 yield a single entry in the one "id" request, and the
        // open engagement for M2 goes in an "io" request.
        manager.onMessageCenterViewVisible();
        assertThrowsSdk(manager::onMessageCenterViewVisible);
        manager.trackMessageCenterDisplayEngagement("M1");
        manager.trackMessageCenterDisplayEngagement("M1");
        manager.onMessageCenterViewFinished();
        assertThrowsSdk(manager::onMessageCenterViewFinished);
        manager.trackMessageCenterOpenEngagement("M2");
        TestSdk.await(() -> server.requests("id").size() == 1 && server.requests("io").size() == 1);
        JSONObject displays = new JSONObject(server.requests("id").get(0).body);
        assertEquals(1, displays.getJSONArray("events").length());
        assertEquals("M1", displays.getJSONArray("events").getJSONObject(0).getString("ei"));
        assertEquals("M2", new JSONObject(server.requests("io").get(0).body).getJSONArray("events")
                .getJSONObject(0).getString("ei"));

        // Once the message center is disabled, the Promo inbox answers zero messages.
        manager.setMessageCenterEnabled(false);
        manager.getInboxMessages("Promo", calls);
        assertEquals("inbox:Promo:0", calls.last());
    }

    @Test
    public void userMessagesAreFetchedForTheUserAndAnotherApiKeysAnswerIsDropped() throws Exception {
        server.addMessage("U1", "Primary", "any-device", "user-1", "For you", SENT, EXPIRY, null);
        manager.setMessageCenterEnabled(true);
        manager.setUserId("user-1");
        manager.trackEvent("$ExplicitAppOpen");
        // The API key changes before the answer is handled, so the Primary inbox stays empty even
        // though the "i" request was made.
        ConfigManager.INSTANCE.setApiKey("OTHER_key");
        TestSdk.await(() -> !server.requests("i").isEmpty());
        Thread.sleep(200);
        TestSdk.await(() -> true);
        manager.getInboxMessages("Primary", calls);
        assertEquals("inbox:Primary:0", calls.last());

        ConfigManager.INSTANCE.setApiKey(TestSdk.API_KEY);
        // After the key is restored, setting the user again and another app open send a second
        // fetch carrying userID=user-1. The loop then polls the inbox until it holds one message.
        manager.setUserId("user-1");
        manager.trackEvent("$ExplicitAppOpen");
        TestSdk.await(() -> server.requests("i").size() == 2);
        assertEquals("user-1", server.requests("i").get(1).query.get("userID"));
        TestSdk.await(() -> {
            manager.getInboxMessages("Primary", calls);
            return "inbox:Primary:1".equals(calls.last());
        });
    }

    @Test
    public void badgeCountIsStoredSyncedAndNegativeCountsIgnored() throws Exception {
        // A negative count changes nothing, leaving 0, and calls no callback.
        manager.setBadgeCount(-1, false, true, calls);
        assertEquals(0, manager.getBadgeCount());
        assertTrue(calls.log.isEmpty());

        // The count 3 is stored locally and reported to the server for this device, and the
        // callback logs "success".
        manager.setBadgeCount(3, false, true, calls);
        TestSdk.await(() -> !calls.log.isEmpty());
        assertEquals("success", calls.last());
        assertEquals(Integer.valueOf(3), server.badgeCounts().get(deviceId));
        assertEquals(3, manager.getBadgeCount());

        // The next "ub" request answers 500, so this call logs an entry starting with "failure:".
        server.fail("ub", 500, 1);
        manager.setBadgeCount(4, true, true, calls);
        TestSdk.await(() -> calls.log.size() == 2);
        assertTrue(calls.last().startsWith("failure:"));

        // With false as the third argument, 5 is stored without an "ub" request or a callback.
        // Once badging is disabled, 6 is not stored at all. In the end the log holds two entries
        // and the server two "ub" requests.
        manager.setBadgeCount(5, false, false, calls);
        assertEquals(5, manager.getBadgeCount());
        manager.setIsMessageCenterBadgingEnabled(false);
        manager.setBadgeCount(6, false, false, calls);
        assertEquals(5, manager.getBadgeCount());
        Thread.sleep(200);
        assertEquals(Arrays.asList("success", calls.log.get(1)), calls.log);
        assertEquals(2, server.requests("ub").size());
    }
}
