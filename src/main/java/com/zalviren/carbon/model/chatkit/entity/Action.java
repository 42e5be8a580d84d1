package com.zalviren.carbon.model.chatkit.entity;

import com.google.firebase.firestore.PropertyName;

import java.util.Map;

/**
 * One member's actions on a chat document: per action type, the result and when it was taken.
 */
public class Action {

    @PropertyName("member_id")
    private long memberId;
    private Map<String, Object> result;
    @PropertyName("taken_at")
    private Map<String, Object> takenAt;

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

    public Map<String, Object> getTakenAt() {
        return takenAt;
    }

    public void setTakenAt(Map<String, Object> takenAt) {
        this.takenAt = takenAt;
    }
}
