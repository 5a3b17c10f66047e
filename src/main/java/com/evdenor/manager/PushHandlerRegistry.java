/*
 * Keeps a list of push intent listeners and hands each incoming intent to all of them in
 * registration order.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;

import dl.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

enum PushHandlerRegistry {
    INSTANCE;

    /**
     * Copy-on-write list, so dispatchIntent iterates a snapshot and listeners may be added while a
     * dispatch runs.
     */
    private List<PushIntentListener> listeners = new CopyOnWriteArrayList<>();

    void dispatchIntent(Context context, Intent intent) {
        Logger.info("PIOPushH hPM intent hasExtra(EvdeNorConstants.PUSH_KEY_EVENT_ACTION) #2");

        if (listeners != null) {
            for (PushIntentListener l : listeners) {
                l.handleIntent(context, intent);
            }
        }
    }

    boolean hasListener(PushIntentListener listener) {
        return listeners != null && listeners.contains(listener);
    }

    /**
     * Ignores a listener already present, compared with equals, so one listener is never called
     * twice per intent.
     */
    void addListener(PushIntentListener listener) {
        Logger.info("PIOPushH rPML");
        if (listeners != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    interface PushIntentListener {
        void handleIntent(Context context, Intent intent);
    }
}
