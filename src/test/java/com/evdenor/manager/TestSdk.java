/*
 * Drives the SDK from tests through reflection and Robolectric shadows. reset nulls or empties the
 * SDK's static singletons and enum state, storeConfig writes the stored values getInstance reads,
 * and the two wait methods run the main looper so answers of requests made on BaseManager's
 * executor reach their callbacks on the test thread. Tests call reset, create the server, call
 * start, and finish with awaitRequestsDone before stopping the server.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.evdenor.stubs.EvdeNorServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Test helpers: the SDK's singletons outlive a Robolectric test, so reset() puts them back as a
 * new process has them; start() stores a config for the stand-in server and starts the SDK as an
 * app does.
 */
final class TestSdk {

    /**
     * Written into the stored config; the server reads the API key back from each request path.
     */
    static final String API_KEY = "ABC123_android";
    static final String TOKEN = "TOKEN1";

    /**
     * Classes with a public static INSTANCE field, whose per-instance fields reset clears in place
     * instead of replacing the instance.
     */
    private static final String[] ENUMS = {"ActivityTracker", "AppInfoTracker", "ConfigManager", "ConnectivityChecker",
            "DeviceDataProvider", "EventStore", "LocationTracker", "NotificationSettings", "PreferenceManager",
            "PushHandlerRegistry", "PushReceiver", "RegistrationManager", "UserIdentity"};

    private TestSdk() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset() throws Exception {
        // Removes a default uncaught-exception handler that an earlier test's SDK may have
        // installed, so it does not see this test's failures.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // JobIntentService keeps the JobScheduler of the first context it saw.
        Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The enqueuer map is static, hence get(null); clearing it makes the next enqueue build a
        // new enqueuer for the current application.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // Each listed class keeps its singleton in a static field of its own type. BaseManager is
        // not listed, so its static executor outlives reset, which awaitRequestsDone relies on.
        for (String name : new String[]{"EvdeNorManager", "BadgeManager", "BatchSyncManager", "ConfigRequestManager",
                "CrashLogger", "CrashReportManager", "DeepLinkHandler", "EngagementManager", "EngagementRequestManager",
                "EvdeNorDatabaseHelper", "HttpRequestManager", "InAppManager", "MessageCenterManager", "PushEventHandler",
                "RegionManager", "RegistrationRequestManager"}) {
            // A renamed or removed class makes Class.forName throw, failing every test's setup
            // until this list is updated.
            Class<?> type = Class.forName("com.evdenor.manager." + name);
            for (Field field : type.getDeclaredFields()) {
                // The type must match exactly, so only the class's own singleton field is cleared
                // and other statics such as constants keep their values.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    // The database helper is closed before its reference is dropped, so its
                    // connection does not stay open into the next test.
                    if (field.get(null) instanceof EvdeNorDatabaseHelper) {
                        ((EvdeNorDatabaseHelper) field.get(null)).close();
                    }
                    field.set(null, null);
                }
            }
        }
        for (String name : ENUMS) {
            Class<?> type = Class.forName("com.evdenor.manager." + name);
            // getField only finds public fields, so a class without a public INSTANCE makes reset
            // throw.
            Object instance = type.getField("INSTANCE").get(null);
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // INSTANCE and other statics are skipped, and ignoredClasses is kept as it is.
                if (Modifier.isStatic(modifiers) || field.getName().equals("ignoredClasses")) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(instance);
                // Collections and maps are emptied in place, which works on final fields too;
                // booleans become false, other non-final references become null, and final
                // references and non-boolean primitives keep their values.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(instance, false);
                } else if (!Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.set(instance, null);
                }
            }
        }
    }

    /** Gives the app a launch activity, as its manifest does. */
    static void addLauncherActivity() {
        // Registers the plain Activity class with a MAIN/LAUNCHER filter in the shadow package
        // manager, so a launch-intent lookup finds it.
        ComponentName main = new ComponentName(app(), Activity.class);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Stores a complete config for the server, as a configured app has it, and starts the SDK. */
    static EvdeNorManager start(EvdeNorServer server) throws Exception {
        // No global routing URL is set, so requests go to the API host, i.e. the server's HTTPS
        // port.
        storeConfig(server.apiHost(), null);
        return EvdeNorManager.getInstance(app());
    }

    static void storeConfig(String apiHost, String globalRoutingUrl) throws Exception {
        Preferences prefs = new Preferences(app());
        prefs.putString("apiKey", API_KEY);
        prefs.putString("accountToken", TOKEN);
        // Equals the google projectId inside the config JSON below, so both stored forms agree.
        prefs.putString("project_id", "100200300");
        prefs.putString("apiHost", apiHost);
        prefs.putString("globalRoutingUrl", globalRoutingUrl);
        // Built by concatenation, so apiHost must contain no quote or backslash for the JSON to
        // parse; its shape matches what the server's putConfig produces.
        PushConfig config = new PushConfig("{\"evdenor\":{\"apiKey\":\"" + API_KEY + "\",\"accountToken\":\"" + TOKEN
                + "\",\"apiHost\":\"" + apiHost + "\"},\"google\":{\"projectId\":\"100200300\"}}");
        // The whole config is stored again as JSON next to the separate keys written above.
        prefs.putString("config_active", config.toJson());
    }

    /**
     * Waits, at most 10 s, until no request of BaseManager's executor is running, then hands their
     * answers out on the main looper.
     */
    static void awaitRequestsDone() throws Exception {
        // A private static field, read reflectively; a different executor type would make the cast
        // throw.
        Field field = BaseManager.class.getDeclaredField("executor");
        field.setAccessible(true);
        java.util.concurrent.ThreadPoolExecutor executor = (java.util.concurrent.ThreadPoolExecutor) field.get(null);
        // After 10 s it goes on without failing, so a request still running then may answer after
        // the server stops.
        long end = System.currentTimeMillis() + 10000;
        while (executor.getActiveCount() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Runs everything already posted to the main looper, delivering the answers of the
        // finished requests.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds (HTTP answers come back
     * on it), at most 10 s.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The 10 s limit is wall-clock time; the looper clock advances separately by 50 ms per
        // round.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round runs main-looper tasks due within the next 50 ms, then sleeps 20 ms so
            // the executor threads can progress.
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A final idle also runs tasks posted together with the answer that made the condition
        // true.
        shadowOf(getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
