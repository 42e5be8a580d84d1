package com.zalviren.carbon.provider.manager.review;

/**
 * Holds the app review the user is about to send (or that failed to send): for which event, the
 * answer, the note, when it was given and what asked for it. Five-star ratings are counted, and
 * enough of them make the next review prompt come from them.
 */
public class CarbonReviewManager {

    public static final String TRIGGER_TYPE_EVENT_LEAVE = "event-leave";
    public static final String TRIGGER_TYPE_FULL_STAR_RATING = "full-star-rating";
    static final int FULL_STAR_RATING_LIMIT = 3;

    private static CarbonReviewManager instance;

    private long eventId = -1;
    private boolean willBeSent;
    private boolean response;
    private String note;
    private long submitTime;
    private int fullStarRatingCount;

    public static synchronized CarbonReviewManager getInstance() {
        if (instance == null) {
            instance = new CarbonReviewManager();
        }
        return instance;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getTriggerType() {
        return fullStarRatingCount >= FULL_STAR_RATING_LIMIT ? TRIGGER_TYPE_FULL_STAR_RATING : TRIGGER_TYPE_EVENT_LEAVE;
    }

    public long getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(long submitTime) {
        this.submitTime = submitTime;
    }

    public void setWillBeSent(boolean response, String note) {
        this.willBeSent = true;
        this.response = response;
        this.note = note;
    }

    /**
     * The review went out (or was dropped): nothing is pending and the count starts again.
     */
    public void setWillNotSent() {
        willBeSent = false;
        note = null;
        fullStarRatingCount = 0;
    }

    public boolean isWillBeSent() {
        return willBeSent;
    }

    public boolean getResponse() {
        return response;
    }

    public String getNote() {
        return note;
    }

    public void increaseFullStarRatingCount() {
        fullStarRatingCount++;
    }
}
