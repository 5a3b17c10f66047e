/*
 * Tests push handling. It covers notifications from RECEIVE intents handed to ActionReceiver and
 * RemoteMessages passed to handleMessage, the image carousel with its PIORemoteViewClickReceiver,
 * delayed rich push, notification categories and push event actions. setUp starts the SDK and
 * keeps the NotificationManager, whose Robolectric shadow lists the posted notifications. A tap is
 * replayed by setting up EvdeNorActivityLauncher with a PendingIntent's saved intent and then
 * reading the next activity the app started.
 */
package com.evdenor.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

import dl.ViewIds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notifications, carousel and clicks, notification categories, push event actions.
 */
public class PushTest extends StandInTestBase {

    private EvdeNorManager manager;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        manager = TestSdk.start(server);
        notifications = (NotificationManager) TestSdk.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Each id becomes a button with that id, the label "Label " plus the id and the action "open".
     * Passing no ids gives a category with no buttons.
     */
    private static ButtonCategory category(String name, String... ids) {
        ButtonCategory category = new ButtonCategory();
        category.setCategory(name);
        for (String id : ids) {
            ActionPayload button = new ActionPayload();
            button.setId(id);
            button.setLabel("Label " + id);
            button.setAction("open");
            category.addButton(button);
        }
        return category;
    }

    /**
     * Waits until at least one notification is posted and answers the first in the shadow's list.
     */
    private Notification awaitNotification() throws InterruptedException {
        TestSdk.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private String carousel() throws Exception {
        for (String name : new String[]{"/img/1.png", "/img/2.png"}) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            server.putImage(name, png.toByteArray());
        }
        return "{\"to\":3,\"images\":[{\"url\":\"" + server.url("/img/1.png") + "\",\"dl\":\"myapp://img/1\"},"
                + "{\"url\":\"" + server.url("/img/2.png") + "\",\"dl\":\" \"}]}";
    }

    @Test
    public void stackedPushesArePostedWithTheirTextAndButtonsThatOpenTheirActions() throws Exception {
        ButtonCategory shop = category("shop", "buy", "later");
        shop.getButtons().get(0).setAction("myapp://offer");
        shop.getButtons().get(1).setAction("");
        manager.addNotificationCategory(shop);
        manager.setNotificationSmallIconColor(0xFF112233);
        // The plain push is posted before stacking is turned on, giving a notification that later
        // checks compare against.
        Intent plain = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Plain")
                .putExtra("orcl_category", "shop");
        new ActionReceiver().onReceive(TestSdk.app(), plain);
        awaitNotification();
        manager.setStackNotifications(true);
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello")
                .putExtra("title", "Sale").putExtra("ei", "E5").putExtra("orcl_category", "shop");
        new ActionReceiver().onReceive(TestSdk.app(), push);

        // The stacked push shows its title and text, the chosen small-icon color and both category
        // buttons. Its content intent targets EvdeNorActivityLauncher and carries "E5" under
        // eiKey.
        Notification notification = shown("Hello");
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFF112233, notification.color);
        assertEquals(2, notification.actions.length);
        assertEquals("Label buy", notification.actions[0].title.toString());
        Intent content = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EvdeNorActivityLauncher.class.getName(), content.getComponent().getClassName());
        assertEquals("E5", content.getStringExtra(EvdeNorManager.eiKey));

        // Registered before the taps below, which start activities from EvdeNorActivityLauncher.
        TestSdk.addLauncherActivity();
        Robolectric.buildActivity(EvdeNorActivityLauncher.class, shadowOf(notification.actions[0].actionIntent).getSavedIntent()).setup();
        Intent opened = shadowOf(TestSdk.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("myapp://offer", opened.getDataString());
        Robolectric.buildActivity(EvdeNorActivityLauncher.class, shadowOf(notification.actions[1].actionIntent).getSavedIntent()).setup();
        assertEquals(Intent.ACTION_MAIN, shadowOf(TestSdk.app()).getNextStartedActivity().getAction());

        // Every push, stacked or not, keeps its own notification and PendingIntents.
        new ActionReceiver().onReceive(TestSdk.app(), new Intent(push).putExtra("message", "Hello again"));
        // Each notification's intent still opens with its own message, so the "Hello again" push
        // did not reuse "Hello"'s PendingIntent and "Plain"'s button still starts a VIEW carrying
        // "Plain". Four pushes leave three notifications, and "Hello"'s content intent still
        // answers "Hello".
        assertEquals("Hello again", opened(shown("Hello again").contentIntent, Intent.ACTION_MAIN));
        assertEquals("Plain", opened(shown("Plain").actions[0].actionIntent, Intent.ACTION_VIEW));
        manager.setStackNotifications(false);
        new ActionReceiver().onReceive(TestSdk.app(), new Intent(plain).putExtra("message", "Plain again"));
        shown("Plain again");
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Hello", opened(shown("Hello").contentIntent, Intent.ACTION_MAIN));
    }

    /** Waits for the shown notification with this message. */
    private Notification shown(String message) throws InterruptedException {
        // Matches on EXTRA_TEXT, so two notifications with the same text would answer the first in
        // the list.
        java.util.function.Supplier<Notification> find = () -> shadowOf(notifications).getAllNotifications().stream()
                .filter(shown -> message.equals(shown.extras.getString(Notification.EXTRA_TEXT))).findFirst().orElse(null);
        TestSdk.await(() -> find.get() != null);
        return find.get();
    }

    /** Opens a notification's PendingIntent as Android does; answers the message of the activity it started. */
    private String opened(PendingIntent tapped, String action) {
        // The action check fails the test if the tap started some other kind of activity.
        Robolectric.buildActivity(EvdeNorActivityLauncher.class, shadowOf(tapped).getSavedIntent()).setup();
        Intent started = shadowOf(TestSdk.app()).getNextStartedActivity();
        assertEquals(action, started.getAction());
        return started.getStringExtra("message");
    }

    @Test
    public void richMessageShowsTheCarouselWhoseControlsWrapAndWhoseImagesOpenTheirLinks() throws Exception {
        // Without rsys_src set to "orcl", nothing is posted; the sleep and an already-true await
        // give a notification time to appear if one were coming.
        Bundle data = new Bundle();
        data.putString("message", "Look");
        manager.handleMessage(new RemoteMessage(data));
        Thread.sleep(300);
        TestSdk.await(() -> true);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // The same bundle with rsys_src "orcl" and a carousel gives a notification with a big
        // content view and stores carousel_image_count 2.
        data.putString("rsys_src", "orcl");
        data.putString("rsys_acar", carousel());
        manager.handleMessage(new RemoteMessage(data));
        Notification notification = awaitNotification();
        assertNotNull(notification.bigContentView);
        Preferences prefs = new Preferences(TestSdk.app());
        assertEquals(2, prefs.getInt("carousel_image_count"));

        PIORemoteViewClickReceiver receiver = new PIORemoteViewClickReceiver();
        // With two images, positions wrap: next goes from 0 to 1, next again wraps to 0, and
        // previous from 0 wraps back to 1.
        Intent next = new Intent().putExtra("click_src", "nav").putExtra("nav_id", ViewIds.navNext).putExtra("notificationId", 0);
        Intent previous = new Intent(next).putExtra("nav_id", ViewIds.navPrevious);
        receiver.onReceive(TestSdk.app(), next);
        assertEquals(1, prefs.getInt("carousel_position"));
        receiver.onReceive(TestSdk.app(), next);
        assertEquals(0, prefs.getInt("carousel_position"));
        receiver.onReceive(TestSdk.app(), previous);
        assertEquals(1, prefs.getInt("carousel_position"));

        // An image click with notificationId 0 and a link cancels the notification and starts an
        // activity whose data is that link.
        receiver.onReceive(TestSdk.app(), new Intent().putExtra("click_src", "image").putExtra("notificationId", 0)
                .putExtra("dl", "myapp://img/1"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("myapp://img/1", shadowOf(TestSdk.app()).getNextStartedActivity().getDataString());
        // An empty link starts EvdeNorActivityLauncher instead.
        receiver.onReceive(TestSdk.app(), new Intent().putExtra("click_src", "image").putExtra("dl", ""));
        assertEquals(EvdeNorActivityLauncher.class.getName(),
                shadowOf(TestSdk.app()).getNextStartedActivity().getComponent().getClassName());

        // Each image keeps its own link; a new carousel starts at its first image.
        android.view.ViewGroup images = notification.bigContentView.apply(TestSdk.app(), null).findViewById(ViewIds.carousel);
        for (int i = 0; i < images.getChildCount(); i++) {
            images.getChildAt(i).performClick();
        }
        assertEquals(java.util.Arrays.asList("myapp://img/1", " "), shadowOf(TestSdk.app()).getBroadcastIntents().stream()
                .filter(sent -> sent.hasExtra("click_src")).map(sent -> sent.getStringExtra("dl")).collect(java.util.stream.Collectors.toList()));
        // Before the new push, carousel_position is still 1 from the last previous click; after
        // it, the position must read 0.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        manager.handleMessage(new RemoteMessage(data));
        awaitNotification();
        assertEquals(0, prefs.getInt("carousel_position"));
    }

    @Test
    public void delayedRichPushIsKeptAndSentOnceToTheApp() throws Exception {
        // With rich push delayed, the message is kept under "delayedRichPush" and no notification
        // is posted.
        manager.setRichPushDelayed(true);
        Bundle data = new Bundle();
        data.putString("rsys_src", "orcl");
        data.putString("message", "Later");
        data.putString("ei", "E7");
        manager.handleMessage(new RemoteMessage(data));
        TestSdk.await(() -> new Preferences(TestSdk.app()).getString("delayedRichPush") != null);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Two calls send just one broadcast. It carries "E7" under eiKey, and its data string is
        // an intent URI whose "message" extra is "Later".
        manager.sendDelayedRichPush();
        manager.sendDelayedRichPush();
        java.util.List<Intent> sent = shadowOf(TestSdk.app()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("E7", sent.get(0).getStringExtra(EvdeNorManager.eiKey));
        assertEquals("Later", Intent.parseUri(sent.get(0).getDataString(), 0).getStringExtra("message"));
    }

    @Test
    public void categoriesAreStoredCheckedAndRemoved() {
        // A null category, an empty name, a category with no buttons and one with a repeated
        // button id are all refused.
        assertFalse(manager.addNotificationCategory(null));
        assertFalse(manager.addNotificationCategory(category("")));
        assertFalse(manager.addNotificationCategory(category("empty")));
        assertFalse(manager.addNotificationCategory(category("twice", "a", "a")));
        assertTrue(manager.addNotificationCategory(category("shop", "buy", "later")));
        assertTrue(manager.addNotificationCategory(category("news", "read")));

        // The stored category keeps its button order and labels. A second delete answers false,
        // and clearing also removes "news".
        ButtonCategory shop = manager.getNotificationCategory("shop");
        assertEquals("later", shop.getButtons().get(1).getId());
        assertEquals("Label buy", shop.getButtons().get(0).getLabel());
        assertTrue(manager.deleteNotificationCategory("shop"));
        assertFalse(manager.deleteNotificationCategory("shop"));
        manager.clearNotificationCategories();
        assertNull(manager.getNotificationCategory("news"));
    }

    @Test
    public void pushEventActionRunsItsUriOnceWhenItsEventIsTrackedInTheWindow() throws Exception {
        // Registers an activity that handles VIEW intents with the myapp scheme, so myapp URIs
        // resolve to an activity.
        ComponentName handler = new ComponentName(TestSdk.app(), "com.example.OfferActivity");
        shadowOf(TestSdk.app().getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("myapp");
        shadowOf(TestSdk.app().getPackageManager()).addIntentFilterForActivity(handler, filter);

        push("unknown://offer", "2020-01-01T00:00:00+0000", "Purchase");
        push("myapp://offer", "2020-01-02T00:00:00+0000", "Purchase");
        push("myapp://older", "2020-01-01T00:00:00+0000", "Purchase");
        TestSdk.await(() -> "myapp://offer".equals(new Preferences(TestSdk.app()).getString("Purchase_actionuri")));

        JobScheduler jobs = (JobScheduler) TestSdk.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only tracking Purchase enqueues job 4000. Once that job is cancelled, tracking Purchase
        // again enqueues nothing, so the action runs once.
        manager.trackEvent("Other");
        assertNull(jobs.getPendingJob(4000));
        manager.trackEvent("Purchase");
        assertNotNull(jobs.getPendingJob(4000));
        jobs.cancel(4000);
        manager.trackEvent("Purchase");
        assertNull(jobs.getPendingJob(4000));
    }

    /**
     * Builds the action JSON from the URI, start time, a fixed expiry and the event type, hands it
     * to ActionReceiver under "p_event_action" and waits.
     */
    private void push(String uri, String start, String eventType) throws Exception {
        String action = "{\"action_uri\":\"" + uri + "\",\"start_ts\":\"" + start
                + "\",\"expiry_ts\":\"2099-01-01T00:00:00+0000\",\"event_type\":\"" + eventType + "\"}";
        new ActionReceiver().onReceive(TestSdk.app(), new Intent().putExtra("p_event_action", action));
        TestSdk.await(() -> true);
    }
}
