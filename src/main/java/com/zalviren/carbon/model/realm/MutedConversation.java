package com.zalviren.carbon.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A conversation the user muted; its id is the conversation id.
 */
public class MutedConversation extends RealmObject {

    @PrimaryKey
    private String id;

    public MutedConversation() {
    }

    public MutedConversation(String id) {
        this.id = id;
    }
}
