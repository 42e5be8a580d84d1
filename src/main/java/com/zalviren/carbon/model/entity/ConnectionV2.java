package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A connection as the v2 connection list sends it; Connection.fromConnectionV2 turns it into a
 * Connection.
 */
public class ConnectionV2 {

    User user;
    String status;
    @SerializedName("source_id")
    long sourceId;
    @SerializedName("target_id")
    long targetId;
    @SerializedName("connected_at")
    long connectedAt;
}
