/*
 * Keeps deferred actions that push messages attach to an analytics event type, and fires them when
 * an event of that type is tracked. handleIntent parses the "p_event_action" extra and accepts it
 * only if the device can handle its action URI. checkEventOverlap then weighs it against any entry
 * already stored for the type, and the winner is written to preferences under four keys built from
 * the event type. onEventTracked reads the entry back and, when the current time lies inside its
 * start to end window, enqueues the URI to EvdeNorUrlHandlerService and deletes the entry. The two
 * cleanup methods drop either every entry or only those past their end time.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import dl.Logger;
import el.EventData;

class PushEventHandler implements EventStore.ConfigObserver, PushHandlerRegistry.PushIntentListener {

    /**
     * The context from the first getInstance call; later calls with other contexts reuse it.
     */
    private Context context;
    /**
     * Holds each entry under "<type>_startts", "<type>_endts", "<type>_notifid" and
     * "<type>_actionuri", so each event type has at most one stored action.
     */
    private Preferences persistenceManager;

    private PushEventHandler(Context context) {
        Logger.verbose("PIOLEP init");
        this.context = context;
        if (persistenceManager == null) {
            Logger.verbose("PIOLEP PIOPERM initialized");
            persistenceManager = new Preferences(this.context);
        }
        // Registers during construction, so onEventTracked calls can arrive as soon as the first
        // getInstance returns.
        EventStore.INSTANCE.addObserver(PushEventHandler.this);
    }

    /**
     * Only the "_startts" key decides whether an entry exists; the other three values are read as
     * stored.
     */
    private EventData getEventData(String eventType) {

        Logger.verbose("PIOLEP getEventData: " + eventType);
        if (persistenceManager.contains(eventType + "_startts")) {
            Logger.verbose("PIOLEP mPersistenceManager.containsKey: " + eventType + "_startts");
            EventData eventData = new EventData();
            eventData.setEventType(eventType);
            eventData.setActionUri(persistenceManager.getString(eventType + "_actionuri"));
            eventData.setEndTs(persistenceManager.getString(eventType + "_endts"));
            eventData.setStartTs(persistenceManager.getString(eventType + "_startts"));
            eventData.setNotificationId(persistenceManager.getString(eventType + "_notifid"));

            return eventData;
        }
        return null;
    }

    private static PushEventHandler instance;

    public static PushEventHandler getInstance(Context context) {
        if (instance == null) {
            instance = new PushEventHandler(context);
        }
        return instance;
    }

    /**
     * Only the end time is compared: with an end of 12:00 the entry is expired from 12:00:00 on.
     * Null data or an unparseable date gives false, which keeps the entry.
     */
    private boolean isEventExpired(EventData eventData) {
        if (eventData != null) {
            try {
                Date startDate = PushUtils.parseDate(eventData.getStartTs(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                Date endDate = PushUtils.parseDate(eventData.getEndTs(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                Date currentTime = new Date(System.currentTimeMillis());
                Logger.verbose("PIOLEP startTS: " + startDate + ", expiryTS: " + endDate + ", currenTime: " + currentTime);
                if (currentTime.getTime() >= endDate.getTime()) return true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Both bounds are inclusive: with start 10:00 and end 12:00, an event tracked at exactly 10:00
     * or 12:00 fires. A parse failure gives false, so the stored action never fires.
     */
    private boolean isTimeForEvent(EventData eventData) {

        Logger.verbose("PIOLEP isTimeForEvent: " + eventData);

        String startTS = eventData.getStartTs();
        String expiryTS = eventData.getEndTs();

        try {
            Date startDate = PushUtils.parseDate(startTS, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            Date endDate = PushUtils.parseDate(expiryTS, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            Date currentTime = new Date(System.currentTimeMillis());
            Logger.verbose("PIOLEP startTS: " + startDate + ", expiryTS: " + endDate + ", currenTime: " + currentTime);
            if (startDate.getTime() <= currentTime.getTime() && currentTime.getTime() <= endDate.getTime()) return true;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * getString throws when a key is missing, so all four fields must be present, and otherwise
     * the error is logged and null returned. An action URI the device cannot handle also gives
     * null.
     */
    private EventData parseEventJSON(String jsonStr) {
        Logger.verbose("PIOLEP parseEventJSON ::" + jsonStr);
        EventData eventData = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            String actionUri = jsonObj.getString("action_uri");
            if (!TextUtils.isEmpty(actionUri) && PushUtils.canHandleUri(context, Uri.parse(actionUri))) {

                String expiryTS = jsonObj.getString("expiry_ts");
                String startTS = jsonObj.getString("start_ts");
                String eventType = jsonObj.getString("event_type");

                // The notification id comes from System.nanoTime as a decimal string, not from the
                // payload.
                String notifId = String.valueOf(System.nanoTime());

                eventData = new EventData();
                eventData.setNotificationId(notifId);
                eventData.setEndTs(expiryTS);
                eventData.setStartTs(startTS);
                eventData.setActionUri(actionUri);
                eventData.setEventType(eventType);
            }
        } catch (JSONException e) {
            Logger.error("Exception parsing IAM ::" + e.getMessage());
            e.printStackTrace();
        }
        return eventData;
    }

    private void removeEventData(String eventType) {
        Logger.verbose("PIOLEP removeEventData " + eventType);
        persistenceManager.remove(eventType + "_startts");
        persistenceManager.remove(eventType + "_endts");
        persistenceManager.remove(eventType + "_notifid");
        persistenceManager.remove(eventType + "_actionuri");
    }

    @Override
    public void handleIntent(Context context, Intent intent) {
        Logger.verbose("PIOLEP PushMessageReceived");
        // Intents without the extra, or with an empty value, are ignored; nothing is stored when
        // parsing or the overlap check gives null.
        if (intent.hasExtra("p_event_action")) {
            String eventActionJson = intent.getStringExtra("p_event_action");
            if (!TextUtils.isEmpty(eventActionJson)) {
                EventData eventData = parseEventJSON(eventActionJson);
                Logger.verbose("PIOLEP eventAction: " + eventData);
                if (eventData != null) {
                    EventData eventDataToStore = checkEventOverlap(eventData);
                    if (eventDataToStore != null) {
                        storeEventData(eventDataToStore);
                    }
                }
            }
        }
    }

    // Compares the stored start time of the same event type with the incoming one; null means the incoming event is dropped.
    synchronized EventData checkEventOverlap(EventData eventData) {
        Logger.verbose("PIOLEP checkEventOverlap");
        String eventType = eventData.getEventType();
        if (persistenceManager.contains(eventType + "_startts")) {
            Logger.verbose("PIOLEP mPersistenceManager.containsKey: " + eventType + "_startts");
            String storedTS = persistenceManager.getString(eventType + "_startts");
            Integer result = PushUtils.compareDateStrings(storedTS, eventData.getStartTs());
            Logger.verbose("PIOLEP compareTimestamp result: " + result);
            // Only a positive result drops the incoming event; negative, zero and null results all
            // keep it, and storeEventData then replaces the stored entry.
            if (result != null) {
                if (result < 0) {
                    return eventData;
                } else if (result > 0) {
                    return null;
                } else {
                    return eventData;
                }
            }
        } else {
            return eventData;
        }
        return eventData;
    }

    @Override
    public void onEventTracked(AnalyticsEvent event) {
        Logger.verbose("PIOLEP onEventTracked ");
        if (event != null) {
            String eventType = event.getName();
            Logger.debug("PIOLEP onEventTracked: " + eventType);
            // Each named event is matched by its type; a type with no stored entry, or tracked
            // outside its window, does nothing.
            if (!TextUtils.isEmpty(eventType)) {
                EventData eventData = getEventData(eventType);
                Logger.debug("PIOLEP eventAction: " + eventData);
                if (eventData != null && isTimeForEvent(eventData)) {
                    Logger.verbose("PIOLEP call URLHandlerService");
                    Intent urlIntent = new Intent(context, EvdeNorUrlHandlerService.class);
                    urlIntent.putExtra("evdenor_uri", eventData.getActionUri());
                    urlIntent.putExtra("evdenor_event_type", eventType);
                    // JobIntentService requires the same job id on every enqueue for one service
                    // class, so 4000 must stay fixed for EvdeNorUrlHandlerService.
                    JobIntentService.enqueueWork(context, EvdeNorUrlHandlerService.class, 4000, urlIntent);
                    // Deleting after enqueueing makes each stored action fire at most once, even
                    // if the event is tracked again inside the window.
                    removeEventData(eventType);
                }
            }
        }
    }

    // Removes the stored data of every event, expired or not.
    void removeExpiredEvents() {
        Logger.info("PIOLEP rAE");
        Set<String> keys = persistenceManager.getAll().keySet();
        Iterator<String> iterator = keys.iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            // The suffix is stripped with replace, so "promo_startts", "promo_endts" and
            // "promo_actionuri" all map to "promo"; later matches for the same type find its keys
            // already removed.
            if (key.contains("_startts")) {
                removeEventData(key.replace("_startts", ""));
            } else if (key.contains("_endts")) {
                removeEventData(key.replace("_endts", ""));
            } else if (key.contains("_actionuri")) {
                removeEventData(key.replace("_actionuri", ""));
            }
        }
    }

    /**
     * Only "_startts" keys are visited, so each type is checked once, and entries whose end date
     * cannot be parsed are kept.
     */
    void removeExpiredAndEndedEvents() {
        Logger.info("PIOLEP rAEE ");
        Set<String> keys = persistenceManager.getAll().keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.contains("_startts")) {
                String eventType = key.replace("_startts", "");
                EventData eventData = getEventData(eventType);
                if (isEventExpired(eventData)) {
                    removeEventData(eventType);
                }
            }

        }
    }

    /**
     * Any existing entry for the type is removed first, then all four keys are written from the
     * incoming data.
     */
    void storeEventData(EventData eventData) {
        Logger.verbose("PIOLEP storeEventData");
        String eventType = eventData.getEventType();
        if (persistenceManager.contains(eventType + "_startts")) {
            removeEventData(eventType);
        }
        persistenceManager.putString(eventType + "_startts", eventData.getStartTs());
        persistenceManager.putString(eventType + "_endts", eventData.getEndTs());
        persistenceManager.putString(eventType + "_notifid", eventData.getNotificationId());
        persistenceManager.putString(eventType + "_actionuri", eventData.getActionUri());
    }
}
