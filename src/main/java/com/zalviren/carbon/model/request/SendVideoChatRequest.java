/*
 * Request body naming a conversation and its member ids, sent as conversation_id and member_ids.
 * The list is stored as given, not copied.
 */
package com.zalviren.carbon.model.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SendVideoChatRequest {
    @SerializedName("conversation_id")
    private String conversationId;
    @SerializedName("member_ids")
    private List<Long> memberIds;

    public SendVideoChatRequest(String conversationId, List<Long> memberIds) {
        this.conversationId = conversationId;
        this.memberIds = memberIds;
    }
}
