package com.evdenor.manager;

import android.app.Activity;
import android.content.Intent;

import com.evdenor.stubs.EvdeNorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EvdeNorManagerTest {

    private EvdeNorServer server;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        server = new EvdeNorServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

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
