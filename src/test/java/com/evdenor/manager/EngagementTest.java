/*
 * Covers engagement and conversion posting, email deep link resolution, and handleUrl for web and
 * custom URIs. Each test checks the requests on the test server and the entries in Calls.
 * Conversion type 3 shows up as "iap" and type 7 as "purchase", while type 5 is rejected. Once an
 * email link carrying _ri_ and _ei_ has been handled, conversions go out as GET email conversions
 * that carry _ri_.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evdenor.stubs.EvdeNorServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Map;

import api.ConversionEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Engagement and conversions, the email-conversion link, weblinks and custom URIs.
 */
public class EngagementTest extends StandInTestBase {

    private EvdeNorManager manager;
    private final Calls calls = new Calls();

    @Before
    public void setUp() throws Exception {
        manager = TestSdk.start(server);
    }

    /**
     * Every order has quantity 2, which the conversion test expects as orderQty.
     */
    private static ConversionEvent order(int type, String orderId, double total) {
        ConversionEvent event = new ConversionEvent();
        event.setConversionType(type);
        event.setOrderId(orderId);
        event.setOrderTotal(total);
        event.setOrderQuantity(2);
        return event;
    }

    @Test
    public void launchEngagementOfAnOpenedPushIsPostedAndCalledBackOnce() throws Exception {
        // An opened push's intent supplies engagement id E1, which the following trackEngagement
        // posts as "ei".
        manager.trackEngagementFromIntent(new Intent().putExtra(EvdeNorManager.eiKey, "E1"));
        manager.trackEngagement(1, null, calls);
        TestSdk.await(() -> !calls.log.isEmpty());
        // The sleep lets a duplicate callback arrive, so the exact one-element log proves the
        // callback came only once.
        Thread.sleep(200);
        assertEquals(Arrays.asList("success"), calls.log);
        Map<String, String> form = server.requests("e").get(0).form();
        assertEquals("E1", form.get("ei"));
        assertEquals("launch", form.get("m"));
        assertEquals(DeviceDataProvider.INSTANCE.getDeviceId(), form.get("di"));
    }

    @Test
    public void engagementWithoutAnyIdFails() {
        // Neither a push intent nor an email link has given an id, so the call fails
        // synchronously.
        manager.trackEngagement(1, null, calls);
        assertEquals("failure:Engagement ID not available", calls.last());
    }

    @Test
    public void conversionInputIsCheckedThenThePushConversionIsPosted() throws Exception {
        // These checks run in this order and all answer at once: a null event, type 5, an empty
        // order id, a zero total, and then a valid order with no engagement id.
        manager.trackConversion(null, calls);
        manager.trackConversion(order(5, "O1", 10), calls);
        manager.trackConversion(order(3, "", 10), calls);
        manager.trackConversion(order(3, "O1", 0), calls);
        manager.trackConversion(order(7, "O1", 10), calls);
        assertEquals(Arrays.asList("failure:Invalid instance of PIOConversionEvent", "failure:Invalid conversion type",
                "failure:Invalid order Id", "failure:Invalid order amount", "failure:Engagement ID not available"), calls.log);

        // With analytics enabled and an engagement id set, the conversion is posted with its
        // fields in the query string.
        manager.setAnalyticsEnabled(true);
        manager.trackEngagementFromIntent(new Intent().putExtra(EvdeNorManager.eiKey, "E1"));
        manager.trackConversion(order(3, "O1", 12.5), calls);
        TestSdk.await(() -> calls.log.size() == 6);
        assertEquals("success", calls.last());
        EvdeNorServer.Request request = server.requests("e").get(0);
        assertEquals("O1", request.query.get("orderId"));
        assertEquals("2", request.query.get("orderQty"));
        assertEquals("12.5", request.query.get("orderTotal"));
        assertEquals("iap", request.query.get("m"));
        manager.trackConversion(order(7, "O2", 5), calls);
        TestSdk.await(() -> calls.log.size() == 7);
        assertEquals("purchase", server.requests("e").get(1).query.get("m"));
    }

    @Test
    public void emailLinkIsResolvedGivenToItsListenerAndMakesConversionsEmailConversions() throws Exception {
        server.putLink("E9", "myapp://product/1", "https://shop.example/p/1");
        // The link URL points at the test server, whose answer for _ei_ E9 holds the deep and web
        // links given to putLink.
        manager.handleDeepLinkIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/pub/acc?_ri_=R1&_ei_=E9"))), calls);
        TestSdk.await(() -> !calls.log.isEmpty());
        assertEquals("deeplink:myapp://product/1|https://shop.example/p/1", calls.last());
        // Handling the link stores _ei_, _ri_ and a max-age of 3600 in Preferences.
        Preferences prefs = new Preferences(TestSdk.app());
        assertEquals("E9", prefs.getString("_ei_"));
        assertEquals("R1", prefs.getString("_ri_"));
        assertEquals(3600, prefs.getLong("max-age"));

        // After an email link, type 3 becomes a GET carrying _ri_ R1 and conversion_type "iap".
        manager.trackEngagement(3, null, calls);
        TestSdk.await(() -> calls.log.size() == 2);
        EvdeNorServer.Request request = server.requests("e").get(0);
        assertEquals("GET", request.method);
        assertEquals("R1", request.query.get("_ri_"));
        assertEquals("iap", request.query.get("conversion_type"));
    }

    @Test
    public void emailLinkWithoutListenerOpensTheDeepLinkAsADeepLinkAppOpen() throws Exception {
        server.putLink("E9", "myapp://product/1", "https://shop.example/p/1");
        // With a null listener, the SDK starts the deep link itself.
        manager.handleDeepLinkIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/pub/acc?_ri_=R1&_ei_=E9"))), null);
        Intent[] opened = new Intent[1];
        // getNextStartedActivity consumes the intent, so the first one found is kept in opened[0]
        // across polls.
        TestSdk.await(() -> opened[0] != null || (opened[0] = shadowOf(TestSdk.app()).getNextStartedActivity()) != null);
        assertEquals("myapp://product/1", opened[0].getDataString());
        // After that activity starts, a later tracked event makes a batch post that includes
        // $DeepLinkAppOpen.
        Robolectric.buildActivity(Activity.class, opened[0]).setup();
        manager.trackEvent("Browse");
        TestSdk.await(() -> server.requests("events").stream().anyMatch(r -> r.body.contains("\"$DeepLinkAppOpen\"")));
    }

    @Test
    public void weblinksAndCustomUrisAreOpenedOrResolvedForTheListeners() throws Exception {
        manager.handleUrl("myapp://x");
        assertEquals("myapp://x", shadowOf(TestSdk.app()).getNextStartedActivity().getDataString());
        // An empty URL starts nothing.
        manager.handleUrl("");
        assertEquals(null, shadowOf(TestSdk.app()).getNextStartedActivity());

        server.putLink("E9", "myapp://product/1", "https://shop.example/p/1");
        // A /pub/pacc link is resolved and its deep link opened, with no listener involved.
        manager.handleUrl(server.url("/pub/pacc?_ei_=E9"));
        Intent[] opened = new Intent[1];
        TestSdk.await(() -> opened[0] != null || (opened[0] = shadowOf(TestSdk.app()).getNextStartedActivity()) != null);
        assertEquals("myapp://product/1", opened[0].getDataString());

        // With setExecuteRsysWebUrl on and a listener added, /pub/pcc results go to the listener
        // instead.
        manager.setExecuteRsysWebUrl(true);
        manager.addDeepLinkListener(calls);
        manager.handleUrl(server.url("/pub/pcc?_ei_=E9"));
        TestSdk.await(() -> !calls.log.isEmpty());
        assertEquals("resolved:myapp://product/1|https://shop.example/p/1", calls.last());
        // An unknown _ei_ reaches the listener through onError.
        manager.handleUrl(server.url("/pub/pcc?_ei_=unknown"));
        TestSdk.await(() -> calls.log.size() == 2);
        assertTrue(calls.last().startsWith("error:"));
        // A custom URI is passed to the listener synchronously, with both links null.
        manager.handleUrl("myapp://x");
        assertEquals("resolved:null|null", calls.last());
    }
}
