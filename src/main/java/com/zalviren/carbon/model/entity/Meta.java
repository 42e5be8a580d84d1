package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The meta block of a backend response: the return code and the message to show for it.
 */
public class Meta {

    @SerializedName("ret_code")
    private String retCode;
    @SerializedName("ret_message")
    private RetMessage retMessage;

    public String getRetCode() {
        return retCode;
    }

    public RetMessage getRetMessage() {
        return retMessage;
    }
}
