/*
 * Follows in-app messages from the server's event actions to a message on screen. addMessage puts
 * an HTML page on the server and registers an event action whose show_iam link carries the message
 * type and the encoded page URL. After start and an app open, the SDK stores that link under
 * "<event>_actionuri", and the tests wait for it. trackAndRun then tracks the event, checks that
 * the job with id 4000 is pending, cancels it and calls EvdeNorUrlHandlerService.onHandleWork
 * directly with the stored URI. The message activity or banner fragment that work opens can then
 * be inspected.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evdenor.manager.iam.ui.EvdeNorMessageViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In-app messages, from the fetch to the message on screen.
 */
public class InAppTest extends StandInTestBase {

    /**
     * START and END bound every event action's window; END also becomes the server's next request
     * time in setUp.
     */
    private static final String START = "2020-01-01T00:00:00+0000";
    private static final String END = "2099-01-01T00:00:00+0000";

    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        server.setNextRequestTime(END);
        prefs = new Preferences(TestSdk.app());
    }

    /**
     * The page is served at /forms/<eventType> and the action id is "E-" plus the event type.
     * Uri.encode keeps the page URL's own "?", "&" and "=" from splitting the show_iam query.
     */
    private void addMessage(String eventType, String type, String html) throws Exception {
        String form = "/forms/" + eventType;
        server.putPage(form, html);
        server.addEventAction("E-" + eventType, eventType, START, END,
                "pio-ABC123://show_iam?type=" + type + "&url=" + Uri.encode(server.url(form)));
    }

    /**
     * Builds and fully sets up an activity of the given class with a launcher intent; the tests
     * use this as the app open.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .setup().get();
    }

    /** Tracks the event and runs the URL handler work it enqueued, as JobScheduler would. */
    private void trackAndRun(String eventType) throws Exception {
        // The URI is read before tracking, so the service below gets exactly the link the SDK
        // stored for this event.
        String uri = prefs.getString(eventType + "_actionuri");
        EvdeNorManager.getInstance(TestSdk.app()).trackEvent(eventType);
        JobScheduler jobs = (JobScheduler) TestSdk.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(4000));
        // Cancelling the job keeps the same work from running a second time on its own; the
        // service is then run by hand with the same URI.
        jobs.cancel(4000);
        EvdeNorUrlHandlerService service = Robolectric.buildService(EvdeNorUrlHandlerService.class).create().get();
        service.onHandleWork(new Intent().putExtra("evdenor_uri", uri));
        TestSdk.await(() -> true);
    }

    /**
     * Answers the HTML last passed to loadDataWithBaseURL on the message WebView found under root.
     */
    private static String shownHtml(View root) {
        WebView webView = root.findViewById(R.id.evdenor_iam_webview);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void fetchedMessageIsShownInTheMessageViewWhenItsEventIsTracked() throws Exception {
        addMessage("Checkout", "alert", "<p>Hello shopper</p>");
        TestSdk.start(server);
        open(Activity.class);
        // Waits until the stored URI both exists and contains "html=", not only until it exists.
        TestSdk.await(() -> prefs.getString("Checkout_actionuri") != null
                && prefs.getString("Checkout_actionuri").contains("html="));
        assertTrue(server.requests("iam").get(0).query.containsKey("deviceId"));

        trackAndRun("Checkout");
        Intent shown = shadowOf(TestSdk.app()).getNextStartedActivity();
        assertEquals(EvdeNorMessageViewActivity.class.getName(), shown.getComponent().getClassName());
        EvdeNorMessageViewActivity view = Robolectric.buildActivity(EvdeNorMessageViewActivity.class, shown).setup().get();
        assertTrue(shownHtml(view.getWindow().getDecorView()).contains("<p>Hello shopper</p>"));
        // Without the status-bar setting, FLAG_FULLSCREEN stays clear; after
        // setInAppMessageStatusBarHidden(true), a new view built from the same intent must set it.
        assertEquals(0, view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        view.findViewById(R.id.evdenor_iam_close).performClick();
        assertTrue(view.isFinishing());

        EvdeNorManager.getInstance(TestSdk.app()).setInAppMessageStatusBarHidden(true);
        view = Robolectric.buildActivity(EvdeNorMessageViewActivity.class, shown).setup().get();
        assertTrue((view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void showIamLinksWithoutAQueryOrWithABarePartAreReadWithoutACrash() throws Exception {
        // One link has no query at all and the other has a bare "preview" part with no "="; the
        // test passes once the Cart URI gains "html=", so reading neither link stops the fetch.
        server.putPage("/forms/Cart", "<p>Cart</p>");
        server.addEventAction("E-Bare", "Bare", START, END, "pio-ABC123://show_iam");
        server.addEventAction("E-Cart", "Cart", START, END,
                "pio-ABC123://show_iam?type=alert&preview&url=" + Uri.encode(server.url("/forms/Cart")));
        TestSdk.start(server);
        open(Activity.class);
        TestSdk.await(() -> prefs.getString("Cart_actionuri") != null && prefs.getString("Cart_actionuri").contains("html="));
    }

    @Test
    public void aFormThatCannotBeRequestedIsReportedWithItsError() {
        InAppMessageRequest request = new InAppMessageRequest();
        String[] failure = new String[1];
        request.setListener(new FormResponseListener() {
            @Override public void onSuccess(ServerResponse response, String source) { }
            @Override public void onFailure(ServerResponse response, String source) { failure[0] = source + ":" + response.getResponse(); }
        });
        // With an empty form link, requestForm calls onFailure before it returns, with the event
        // type as source and "Form link is invalid" as the response text.
        request.requestForm("", "Cart");
        assertEquals("Cart:Form link is invalid", failure[0]);
    }

    @Test
    public void bannerIsShownOverTheResumedFragmentActivityWithItsHeight() throws Exception {
        addMessage("Browse", "bannerHeader", "<b>Banner</b>");
        EvdeNorManager manager = TestSdk.start(server);
        // Heights 99 and 201 are refused and 150 is accepted; the banner WebView later measures
        // 150 dp, converted by PushUtils.dpToPx.
        assertFalse(manager.setInAppMessageBannerHeight(99));
        assertFalse(manager.setInAppMessageBannerHeight(201));
        assertTrue(manager.setInAppMessageBannerHeight(150));
        FragmentActivity activity = open(FragmentActivity.class);
        TestSdk.await(() -> prefs.getString("Browse_actionuri") != null);

        trackAndRun("Browse");
        // The "bannerHeader" message is added as a fragment tagged "BannerFragment" followed by
        // BANNER_HEADER.
        Fragment banner = activity.getSupportFragmentManager().findFragmentByTag("BannerFragmentBANNER_HEADER");
        assertNotNull(banner);
        assertTrue(shownHtml(banner.requireView()).contains("<b>Banner</b>"));
        WebView webView = banner.requireView().findViewById(R.id.evdenor_iam_webview);
        assertEquals(PushUtils.dpToPx(activity, 150), webView.getLayoutParams().height);
    }

    @Test
    public void tooManyRequestsRetriesAndDisablingClearsTheMessages() throws Exception {
        addMessage("Checkout", "fullscreen", "<p>Hi</p>");
        // One 429 answer to "iam" must lead to a second "iam" request, and the wait needs both
        // that request and the stored URI.
        server.fail("iam", 429, 1);
        EvdeNorManager manager = TestSdk.start(server);
        open(Activity.class);
        TestSdk.await(() -> server.requests("iam").size() == 2 && prefs.getString("Checkout_actionuri") != null);

        // Disabling fetch clears the stored action URI and modifiedSince at once; a later app-open
        // event must not cause a third "iam" request.
        manager.setInAppMessageFetchEnabled(false);
        assertNull(prefs.getString("Checkout_actionuri"));
        assertNull(InAppManager.getInstance(TestSdk.app()).getModifiedSince());
        manager.trackEvent("$ExplicitAppOpen");
        Thread.sleep(200);
        TestSdk.await(() -> true);
        assertEquals(2, server.requests("iam").size());
    }
}
