/*
 * Checks four behaviours of the manager against the local server: geofence and beacon enter and
 * exit events are posted and reported to their callback, invalid regions are refused through the
 * callback with a message, the user id is stored and cleared, and preferences are declared,
 * type-checked, read and removed. JUnit runs the base class's @Before first, so setUp starts the
 * SDK with the host of a server that already exists.
 */
package com.evdenor.manager;

import com.evdenor.manager.exception.ValidationException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import model.PreferenceDeclaration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Geofence and beacon events, user id and preferences.
 */
public class RegionsAndUserTest extends StandInTestBase {

    private EvdeNorManager manager;
    private final Calls calls = new Calls();

    @Before
    public void setUp() throws Exception {
        manager = TestSdk.start(server);
    }

    /**
     * Builds a geofence in zone Z1 with params custom parameters k0, k1 and so on, each value
     * being valueLength 'v' characters; fence("F1", "Mall", 2, 3) gives {k0=vvv, k1=vvv}.
     */
    private static PushLocation fence(String id, String name, int params, int valueLength) {
        PushLocation fence = new PushLocation();
        fence.setId(id);
        fence.setName(name);
        fence.setZoneId("Z1");
        Map<String, String> custom = new HashMap<>();
        for (int i = 0; i < params; i++) {
            // new char[n] holds n NUL characters, and replacing each with 'v' yields exactly n
            // letters, or "" for 0.
            custom.put("k" + i, new String(new char[valueLength]).replace('\0', 'v'));
        }
        fence.setParams(custom);
        return fence;
    }

    @Test
    public void validRegionsArePostedAndEachCallbackHearsItsRegion() throws Exception {
        manager.onGeoRegionEntered(fence("F1", "Mall", 1, 10), calls);
        MessageRequest beacon = new MessageRequest();
        beacon.setId("B7");
        beacon.setName("Door");
        beacon.setProximity("near");
        manager.onBeaconRegionExited(beacon, calls);
        // The two callbacks come back through the main looper in no fixed order, so the log is
        // checked for both entries rather than in sequence.
        TestSdk.await(() -> calls.log.size() == 2);
        assertTrue(calls.log.containsAll(Arrays.asList("region:F1:GEOFENCE_ENTRY", "region:B7:BEACON_EXIT")));

        // The server may record the two events in either order, so the geofence entry is picked by
        // its type.
        JSONObject geofence = server.events().get(0).getString("type").equals("GEOFENCE_ENTRY")
                ? server.events().get(0) : server.events().get(1);
        JSONObject attributes = geofence.getJSONObject("attributes");
        // The fence id, name and zone are posted under RSYS_GEN_ attribute names and each custom
        // parameter under its own key; a k0 of 10 characters shows the value arrives whole.
        assertEquals("F1", attributes.getString("RSYS_GEN_FENCE_ID"));
        assertEquals("Mall", attributes.getString("RSYS_GEN_FENCE_NAME"));
        assertEquals("Z1", attributes.getString("RSYS_GEN_ZONE_ID"));
        assertEquals(10, attributes.getString("k0").length());
    }

    @Test
    public void invalidRegionsAreRefusedWithTheirMessage() {
        // No await is needed: each refusal is logged by the time its call returns, in call order.
        // A null id fails as missing, six parameters fail the count check while five pass it, a
        // 256-character value fails the length check, and an empty beacon fails as missing.
        manager.onGeoRegionEntered(fence(null, "Mall", 0, 0), calls);
        manager.onGeoRegionExited(fence("F1", "Mall", 6, 1), calls);
        manager.onGeoRegionEntered(fence("F1", "Mall", 5, 256), calls);
        manager.onBeaconRegionEntered(new MessageRequest(), calls);
        assertEquals(Arrays.asList(
                "region:null:GEOFENCE_ENTRY:Error Response: Mandatory parameters are missing",
                "region:null:GEOFENCE_EXIT:Error Response: Custom Parameters should be less than 5",
                "region:null:GEOFENCE_ENTRY:Error Response: Maximum String length allowed is 256",
                "region:null:BEACON_ENTRY:Error Response: Mandatory parameters are missing"), calls.log);
        // Refused regions send nothing, so the server records no events request.
        assertTrue(server.requests().isEmpty() || server.requests("events").isEmpty());
        // Only the text of the missing-callback error is checked; every call above passes a
        // callback.
        assertEquals("Region Callback missing", RegionError.ERROR_MISSING_CALLBACK.getMessage());
    }

    @Test
    public void userIdIsStoredAndResetsTheMessageCenterFetch() {
        // Makes the message-center singleton exist before its stored fetch time is written.
        MessageCenterManager.getInstance(TestSdk.app()).getModifiedSince();
        new Preferences(TestSdk.app()).putString("modifiedSince", "2020-01-01T00:00:00+0000");
        manager.setUserId("user-1");
        assertEquals("user-1", manager.getUserId());
        // setUserId must drop the stored fetch time written above.
        assertNull(MessageCenterManager.getInstance(TestSdk.app()).getModifiedSince());
        manager.clearUserId();
        assertNull(manager.getUserId());
    }

    /**
     * fail throws an AssertionError, which catch (Exception) does not catch, so an accepted call
     * fails the test; any exception other than ValidationException fails the instanceof check.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (Exception e) {
            assertTrue(e instanceof ValidationException);
        }
    }

    @Test
    public void preferencesAreDeclaredTypedStoredAndRemoved() {
        // A hyphenated key, a 1025-character label and a null type are each refused by exception,
        // while setting an undeclared key only returns false.
        assertRefused(() -> manager.declarePreference("bad-key", "Label", PreferenceDeclaration.Type.STRING));
        assertRefused(() -> manager.declarePreference("k", new String(new char[1025]), PreferenceDeclaration.Type.STRING));
        assertRefused(() -> manager.declarePreference("k", "Label", null));
        assertFalse(manager.setPreference("undeclared", "x"));

        manager.declarePreference("age", "Age", PreferenceDeclaration.Type.NUMBER);
        manager.declarePreference("vip", "VIP", PreferenceDeclaration.Type.BOOLEAN);
        // A declared NUMBER refuses a string value by exception, unlike the undeclared key above.
        assertRefused(() -> manager.setPreference("age", "thirty"));
        assertTrue(manager.setPreference("age", 2.5));
        assertTrue(manager.setPreference("vip", true));

        PreferenceDeclaration age = manager.getPreference("age");
        assertEquals(2.5, age.getValue());
        assertEquals("Age", age.getLabel());
        // Both declarations, age and vip, are counted; removing one and then clearing leaves none.
        assertEquals(2, manager.getPreferences().size());
        manager.removePreference("age");
        assertNull(manager.getPreference("age"));
        manager.clearPreferences();
        assertTrue(manager.getPreferences().isEmpty());
    }
}
