package com.zalviren.carbon.model.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A note the current user keeps about a connection.
 */
public class Exchange extends RealmObject {

    @PrimaryKey
    private long id;
    private String note;

    public Exchange() {
    }

    public Exchange(long id, String note) {
        this.id = id;
        this.note = note;
    }

    public String getNote() {
        return note;
    }
}
