/*
 * Starts the SDK against the server from the base class and sets up one launcher activity, then
 * waits for both an "fc" request and an "iam" request. The first "fc" request must carry the test
 * API key, and the first "iam" request must carry the provider's device id as its deviceId query
 * value.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.Intent;


import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class EvdeNorManagerTest extends StandInTestBase {


    @Test
    public void startAndOneOpenedActivityReachEveryAppOpenObserver() throws Exception {
        TestSdk.start(server);
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .setup();

        TestSdk.await(() -> !server.requests("fc").isEmpty() && !server.requests("iam").isEmpty());
        assertEquals(TestSdk.API_KEY, server.requests("fc").get(0).apiKey);
        assertEquals(DeviceDataProvider.INSTANCE.getDeviceId(), server.requests("iam").get(0).query.get("deviceId"));
    }
}
