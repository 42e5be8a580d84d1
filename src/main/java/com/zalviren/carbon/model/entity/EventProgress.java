package com.zalviren.carbon.model.entity;

/**
 * How far loading an event has come: done steps out of total, and the event once it is known.
 */
public class EventProgress {

    private final Event event;
    private final int total;
    private final int done;

    public EventProgress(int total, int done) {
        this(null, total, done);
    }

    public EventProgress(Event event, int total, int done) {
        this.event = event;
        this.total = total;
        this.done = done;
    }

    public Event getEvent() {
        return event;
    }

    public int getTotal() {
        return total;
    }

    public int getDone() {
        return done;
    }
}
