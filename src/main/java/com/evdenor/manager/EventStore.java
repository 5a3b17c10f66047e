/*
 * Saves each tracked event as a row of the Event table and then notifies the registered observers.
 * Every event carries one session id, which stays fixed for the life of the enum instance. Batches
 * are read back oldest first by the seq column. A batch is later re-read or deleted as the seq
 * range between its start and end ids. The database helper is set by init, so every method that
 * touches the table needs init to have run first.
 */
package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import dl.Logger;

/**
 * Records each tracked event in the Event table, where it waits for the batch sync, and tells
 * every observer. init must run before events are tracked.
 */
enum EventStore {
    INSTANCE;

    interface ConfigObserver {
        void onEventTracked(AnalyticsEvent event);
    }

    /**
     * Copy-on-write, so an observer can be added while trackEvent is iterating; addObserver skips
     * an observer that is already present.
     */
    private final List<ConfigObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Generated once, when the enum constant is created, so every event of one process run carries
     * the same session id.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private EvdeNorDatabaseHelper database;

    void init(Context context) {
        database = EvdeNorDatabaseHelper.getInstance(context);
    }

    void addObserver(ConfigObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    String getSessionId() {
        return sessionId;
    }

    /**
     * Stores the event, then hands it to the observers in the order they were added.
     */
    void trackEvent(String name) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setId(UuidGenerator.INSTANCE.generateId());
        event.setName(name);
        // The timestamp is formatted once and used both for the stored row and for the event
        // handed to observers, so the two always agree.
        event.setTimestamp(PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
        event.setSessionId(sessionId);

        ContentValues values = new ContentValues();
        values.put("id", event.getId());
        values.put("name", name);
        values.put("timestamp", event.getTimestamp());
        values.put("session_id", sessionId);
        database.insertRow("Event", values);
        Logger.verbose("PIOES tE " + event);

        // Observers run after the insert, on the calling thread. If one throws, the rest are
        // skipped and the exception reaches the caller, but the row is already stored.
        for (ConfigObserver observer : observers) {
            observer.onEventTracked(event);
        }
    }

    boolean hasEvents() {
        // LIMIT 1 answers whether any event exists without reading every row; a null row list
        // counts as empty.
        List<ContentValues> rows = database.queryRawRows("SELECT id FROM Event LIMIT 1");
        return rows != null && !rows.isEmpty();
    }

    /**
     * The oldest stored events, at most ConfigManager's batch size of them; null when none is
     * stored.
     */
    InAppResponse getNextBatch() {
        // The limit is passed as a bound string argument. With a batch size of 50 and 120 stored
        // rows, the rows with the 50 lowest seq values come back.
        List<AnalyticsEvent> events = readEvents("SELECT * FROM Event ORDER BY seq LIMIT ?",
                String.valueOf(ConfigManager.INSTANCE.getMaxBatchCount()));
        if (events.isEmpty()) {
            return null;
        }
        InAppResponse batch = new InAppResponse();
        batch.setMessages(events);
        return batch;
    }

    /**
     * Subqueries map both ids to their seq values. If either id is no longer stored, its subquery
     * yields NULL, BETWEEN matches no row, and the list comes back empty.
     */
    List<AnalyticsEvent> getEventsForBatch(InAppResponse batch) {
        return readEvents("SELECT * FROM Event WHERE seq BETWEEN (SELECT seq FROM Event WHERE id = ?)"
                + " AND (SELECT seq FROM Event WHERE id = ?) ORDER BY seq", batch.getStartId(), batch.getEndId());
    }

    /**
     * True only when at least one row was deleted; a null batch or a batch without a start id
     * deletes nothing.
     */
    boolean deleteBatch(InAppResponse batch) {
        if (batch == null || batch.getStartId() == null) {
            return false;
        }
        return database.deleteRows("Event", "seq BETWEEN (SELECT seq FROM Event WHERE id = ?)"
                + " AND (SELECT seq FROM Event WHERE id = ?)", batch.getStartId(), batch.getEndId()) > 0;
    }

    /**
     * Always returns a list, which is empty when the query gives null or no rows. Columns are read
     * by name, so the query must select id, name, timestamp and session_id.
     */
    private List<AnalyticsEvent> readEvents(String sql, String... args) {
        List<AnalyticsEvent> events = new ArrayList<>();
        List<ContentValues> rows = database.queryRawRows(sql, args);
        if (rows != null) {
            for (ContentValues row : rows) {
                AnalyticsEvent event = new AnalyticsEvent();
                event.setId(row.getAsString("id"));
                event.setName(row.getAsString("name"));
                event.setTimestamp(row.getAsString("timestamp"));
                event.setSessionId(row.getAsString("session_id"));
                events.add(event);
            }
        }
        return events;
    }
}
