package com.zalviren.carbon.model.chatkit.entity;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.PropertyName;

/**
 * A document written with the user's clock (seconds) and the server's timestamp, so the two
 * clocks can be compared.
 */
public class TimeSolver {

    @PropertyName("user_timestamp")
    private long userTimestamp;
    private Timestamp timestamp;

    public long getUserTimestamp() {
        return userTimestamp;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
}
