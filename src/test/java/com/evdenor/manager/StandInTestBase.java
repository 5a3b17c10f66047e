/*
 * Gives every Robolectric test subclass a reset SDK and a new server on free ports in server;
 * after each test it waits for the SDK's running requests and the main looper before stopping that
 * server.
 */
package com.evdenor.manager;

import com.evdenor.stubs.EvdeNorServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts from a fresh SDK (TestSdk.reset) with its own stand-in server. Its requests
 * end before the server stops, so no late answer reaches the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {

    protected EvdeNorServer server;

    @Before
    public void startServer() throws Exception {
        TestSdk.reset();
        server = new EvdeNorServer();
    }

    @After
    public void stopServer() throws Exception {
        TestSdk.awaitRequestsDone();
        server.stop();
    }
}
