package com.drarerex.frame.provider.event;

import android.os.Handler;
import android.os.Looper;

import com.google.common.eventbus.EventBus;

/**
 * The app-wide event bus: subscribers receive posted events in their @Subscribe methods, on the main
 * thread (they update views and use their screen's Realm): an event posted from another thread is
 * handed over to it.
 */
public class EventBusManager {

    private static EventBusManager instance;

    private final EventBus eventBus = new EventBus();

    public static synchronized EventBusManager getInstance() {
        if (instance == null) {
            instance = new EventBusManager();
        }
        return instance;
    }

    public void post(Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            eventBus.post(event);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> eventBus.post(event));
        }
    }

    public void register(Object subscriber) {
        eventBus.register(subscriber);
    }

    /** Does nothing for a subscriber that is not registered. */
    public void unregister(Object subscriber) {
        try {
            eventBus.unregister(subscriber);
        } catch (IllegalArgumentException ignored) {
            // not registered
        }
    }
}
