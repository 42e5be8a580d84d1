/*
 * Request body with one accept flag, which is false until set.
 */
package com.zalviren.carbon.model.request;

public class MeetingRespondRequest {
    private boolean accept;

    public void setAccept(boolean accept) {
        this.accept = accept;
    }
}
