package com.evdenor.manager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dl.ConfigKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
    }

    @Test
    public void buildsEveryRequestUrlFromTheStoredConfig() throws Exception {
        TestSdk.storeConfig("api.example.test", null);
        // getInstance loads the stored config into ConfigManager.INSTANCE, which the checks below
        // read.
        EvdeNorManager.getInstance(TestSdk.app());
        ConfigManager config = ConfigManager.INSTANCE;
        String base = "https://api.example.test/v2/TOKEN1/";
        String[][] expected = {{"TYPE_CONFIG", "fc/"}, {"TYPE_REGISTER", "r/"}, {"TYPE_UNREGISTER", "d/"},
                {"TYPE_ENGAGEMENT", "e/"}, {"TYPE_CONVERSION", "e/"}, {"TYPE_PUSH_CONVERSION", "e/"},
                {"TYPE_EMAIL_CONVERSION", "e/"}, {"TYPE_MESSAGE_CENTER", "i/"}, {"TYPE_BATCH", "events/"},
                {"TYPE_INAPP_MSG", "iam/"}, {"TYPE_CRASH_REPORT", "ce/"}, {"TYPE_GEOFENCE_BEACON", "events/"},
                {"TYPE_MSG_CENTER_BADGE", "ub/"}, {"TYPE_MC_OPEN_EVENT", "io/"}, {"TYPE_MC_DISPLAY_EVENT", "id/"}};
        // Several keys share a suffix: all four conversion kinds use "e/", and batch and
        // geofence/beacon both use "events/".
        for (String[] pair : expected) {
            assertEquals(base + pair[1] + TestSdk.API_KEY, config.buildUrl(ConfigKey.valueOf(pair[0])));
        }

        // A conversion URL of the config replaces the email conversion URL as it is.
        config.setConversionUrl("https://conv.example.test/c");
        assertEquals("https://conv.example.test/c", config.buildUrl(ConfigKey.TYPE_EMAIL_CONVERSION));

        // Global routing takes every request but the config fetch.
        config.setGlobalRoutingUrl("https://route.example.test");
        // The routed form is <route>/<token>/<apiKey>/<suffix>, with "reg" for registration
        // instead of "r/".
        assertEquals("https://route.example.test/TOKEN1/" + TestSdk.API_KEY + "/reg", config.buildUrl(ConfigKey.TYPE_REGISTER));
        assertEquals(base + "fc/" + TestSdk.API_KEY, config.buildUrl(ConfigKey.TYPE_CONFIG));

        // Without an account token there is no batch URL; without an API key no URL at all.
        config.setGlobalRoutingUrl(null);
        config.setAccountToken(null);
        // The order matters here. The token is cleared first to show that the batch URL needs it,
        // and then the key is cleared to show that every URL needs it.
        assertNull(config.buildUrl(ConfigKey.TYPE_BATCH));
        config.setApiKey(null);
        assertNull(config.buildUrl(ConfigKey.TYPE_REGISTER));
    }
}
