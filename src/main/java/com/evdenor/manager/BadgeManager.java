package com.evdenor.manager;

import android.content.Context;

import util.BadgeCallback;
import util.CrashReportListener;
import dl.Logger;

/**
 * Provides badging support for Message Center, which has
 * a local facet as well as a server sync
 */
class BadgeManager implements CrashReportListener {
    private static BadgeManager instance;
    private BadgeCallback callback;
    private Preferences preferences;
    private Context context;
    private boolean clearOnRead;
    private BadgeCountRequest badgeSyncer;
    private int badgeCount;

    private BadgeManager(Context ctx) {
        this.context = ctx;
        preferences = new Preferences(context);
        badgeSyncer = new BadgeCountRequest();
        // Register for correct request context
        badgeSyncer.init(context);
        // Register for response
        badgeSyncer.setListener(this);
    }

    public static BadgeManager getInstance(Context context) {
        if (instance == null) {
            instance = new BadgeManager(context);
        }
        return instance;
    }

    // on success
    @Override
    public void onSuccess(String responseData) {
        // After a successful sync, the launcher shows the count last passed to updateBadgeCount.
        // The callback must already be set by setBadgeCount.
        setLauncherBadge(badgeCount);
        callback.onSuccess(responseData);
    }

    // on failure
    @Override
    public void onFailure(String errorData) {
        // On failure, the launcher is badged only when clearOnRead was requested.
        if (clearOnRead) {
            setLauncherBadge(badgeCount);
        }
        callback.onFailure(errorData);
    }

    public int getBadgeCount() {
        return preferences.getInt("msg_center_badge_count");
    }

    public boolean isBadgingEnabled() {
        // Badging is on unless explicitly disabled.
        return preferences.getBoolean("messageCenterBadgingEnabled", true);
    }

    /**
     * Stores the provided count and either sends it to the server or badges the launcher icon.
     *
     * @param count      Message center unread count.
     * @param sendToSync If true, updates badge count remotely
     */
    protected void updateBadgeCount(int count, boolean sendToSync) {
        boolean isBadgingEnabled = isBadgingEnabled();
        MessageCenterManager.getInstance(context).isMessageCenterEnabled();

        // Recorded even when badging is disabled, though nothing is stored or shown then.
        badgeCount = count;
        if (isBadgingEnabled) {
            Logger.debug("PIOBM sBC" + isBadgingEnabled + sendToSync);
            // Update the locally stored badge count
            preferences.putInt("msg_center_badge_count", count);
            // With sync, the launcher is updated only when the server answers. Without sync, it is
            // updated at once.
            if (sendToSync) {
                badgeSyncer.sendBadgeCount(count);
            } else {
                setLauncherBadge(count);
            }
        } else {
            Logger.info("Please enable message center badging by using setIsMessageCenterBadgingEnabled() API");
        }
    }

    /**
     * Sets the unread message count for Message Center.
     *
     * @param count                 Message center unread count to be set.
     * @param clearOnRead           Updates the badge count on the launcher icon if the sync request fails.
     * @param syncCountWithResponsy Wherther to sync the Badge count to Responsys
     * @param badgeCallback         Returns the result for the syncBadgeCount request.
     */
    public void setBadgeCount(int count, boolean clearOnRead, boolean syncCountWithResponsy, BadgeCallback badgeCallback) {
        // Negative counts are ignored without touching the callback or any state. 0 is accepted.
        if (!isValidCount(count)) {
            Logger.debug("PIOBM Badge Count value should be greater than or equal to 0");
            return;
        }

        this.callback = badgeCallback;
        this.clearOnRead = clearOnRead;
        updateBadgeCount(count, syncCountWithResponsy);
    }

    public void setBadgingEnabled(boolean isBadgingEnabled) {
        preferences.putBoolean("messageCenterBadgingEnabled", isBadgingEnabled);
    }

    /**
     * Any exception from the badge call is logged and swallowed, so badging failures never reach
     * callers.
     */
    public void setLauncherBadge(int count) {
        Logger.debug("PIOBM SBOAI" + count);
        try {
            me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, count);
        } catch (Exception ex) {
            Logger.debug("PIOBM sBOAI error :" + ex.getMessage());
        }
    }

    private boolean isValidCount(int count) {
        return (count >= 0);
    }
}
