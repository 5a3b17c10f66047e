/*
 * Drives the example under Robolectric with PlayServicesStandIn as a shadow. It starts an
 * EvdeNorServer and launches ExampleActivity with a launcher intent. It then runs the registration
 * work of PIOGCMRegistrationIntentService on its own thread and keeps the main looper moving until
 * the server has seen both a registration and an event batch. Finally it prints what arrived.
 */
package com.evdenor.manager;

import android.content.Intent;
import android.os.Looper;

import com.evdenor.example.ExampleActivity;
import com.evdenor.stubs.EvdeNorServer;
import com.evdenor.stubs.PlayServicesStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app under Robolectric against the stand-ins (README: mvn -B test -Dtest=ExampleRun)
 * and prints what the server received. It plays Android's part: it opens the activity and runs the
 * registration work JobScheduler was given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesStandIn.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        EvdeNorServer server = new EvdeNorServer(18443, 18080);
        server.putConfig("ABC123_android", "TOKEN1", "100200300", "127.0.0.1:18443");
        PlayServicesStandIn.install(RuntimeEnvironment.getApplication());

        Robolectric.buildActivity(ExampleActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        PIOGCMRegistrationIntentService service = Robolectric.buildService(PIOGCMRegistrationIntentService.class).create().get();
        // The work runs on a separate thread so the test thread stays free to answer the
        // registration and advance the main looper meanwhile; the sender extra matches the sender
        // id given to putConfig.
        Thread work = new Thread(() -> service.onHandleWork(new Intent().putExtra("sender", "100200300")));
        work.start();
        // Polls for at most 15 seconds. Each round answers any pending registration, runs
        // main-looper tasks due in the next 50 ms (where BaseManager posts its answers) and pauses
        // 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && (server.requests("r").isEmpty() || server.requests("events").isEmpty())) {
            PlayServicesStandIn.answerRegistration(RuntimeEnvironment.getApplication());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Waits for the work thread even after a timeout, so the results are printed only once it
        // has ended.
        work.join();

        System.out.println("== The stand-in server received:");
        System.out.println("config fetch:  " + server.requests("fc"));
        System.out.println("registration:  " + server.registrations());
        System.out.println("event batch:   " + server.events());
        server.stop();
    }
}
