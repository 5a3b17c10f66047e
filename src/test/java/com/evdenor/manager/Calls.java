/*
 * A test double that implements every SDK callback interface at once, so a test can pass one
 * object anywhere and then compare log entries. Each callback appends a short tagged string.
 * Overloads that share a tag ("success", "failure:", "error:") cannot be told apart in the log.
 * The list is a CopyOnWriteArrayList and inbox is volatile because callbacks can arrive on worker
 * threads while the test thread polls them through TestSdk.await.
 */
package com.evdenor.manager;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import api.ConversionListener;
import callback.EngagementCallback;
import common.RegionCallback;
import common.RegionEventType;
import dl.ErrorCallback;
import dl.InboxListener;
import dl.MessageCenterListener;
import dl.ResultCallback;
import dl.RichContentListener;
import kl.NotificationServiceCallback;
import kl.RegistrationCallback;
import util.BadgeCallback;

/**
 * Records every callback the SDK makes to the app, one line a call.
 */
class Calls implements RegistrationCallback, ResultCallback, ErrorCallback, EngagementCallback, ConversionListener,
        api.DeepLinkListener, util.DeepLinkListener, BadgeCallback, RegionCallback, InboxListener, RichContentListener,
        MessageCenterListener, NotificationServiceCallback {

    final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Set by onInboxSuccess to the latest delivered list.
     */
    volatile List<MessageCenterMessage> inbox;

    /**
     * Returns null rather than throwing when nothing has been logged yet.
     */
    String last() {
        return log.isEmpty() ? null : log.get(log.size() - 1);
    }

    @Override public void onSuccess() { log.add("success"); }
    @Override public void onFailure(String error) { log.add("failure:" + error); }
    /**
     * Logs only the exception's message, so an exception with no message logs "failure:null".
     */
    @Override public void onFailure(Exception e) { log.add("failure:" + e.getMessage()); }
    @Override public void onSuccess(String response) { log.add("success"); }
    /**
     * The configure test expects "error:Unable to read the config file" here for a missing asset.
     */
    @Override public void onComplete(Exception e) { log.add(e == null ? "complete" : "error:" + e.getMessage()); }
    @Override public void onDeepLink(String deeplink, String weblink) { log.add("deeplink:" + deeplink + "|" + weblink); }
    @Override public void onResolved(String url, String deeplink, String weblink) { log.add("resolved:" + deeplink + "|" + weblink); }
    @Override public void onError(String url, String error) { log.add("error:" + error); }
    @Override public void onRegionCompleted(String regionId, RegionEventType type, RegionError error) {
        log.add("region:" + regionId + ":" + type + (error == null ? "" : ":" + error.getMessage()));
    }
    @Override public void onInboxSuccess(String name, List<MessageCenterMessage> messages) { inbox = messages; log.add("inbox:" + name + ":" + messages.size()); }
    @Override public void onInboxError(String name, ResponseError error) { log.add("inboxError:" + name); }
    /**
     * Trims the content so that surrounding whitespace does not affect comparisons.
     */
    @Override public void onRichContentLoaded(String id, String content) { log.add("rich:" + id + ":" + content.trim()); }
    @Override public void onRichContentError(String id, ResponseError error) { log.add("richError:" + id); }
    @Override public void onMessagesUpdated(List<String> names) { log.add("updated:" + names); }
    @Override public void onServiceDetected(String service) { log.add("service:" + service); }
    /**
     * Bundle.getInt yields 0 for a missing key, so an absent entry shows as 0.
     */
    @Override public void onServiceUnavailable(Bundle errors) { log.add("unavailable:GCM=" + errors.getInt("GCM") + ",ADM=" + errors.getInt("ADM")); }
}
