/*
 * Request body sending questionText under the key question, together with an anonymity flag, both
 * fixed at construction.
 */
package com.zalviren.carbon.model.request;

import com.google.gson.annotations.SerializedName;

public class QARequest {
    @SerializedName("question")
    private String questionText;
    private boolean anonymous;

    public QARequest(String questionText, boolean anonymous) {
        this.questionText = questionText;
        this.anonymous = anonymous;
    }
}
