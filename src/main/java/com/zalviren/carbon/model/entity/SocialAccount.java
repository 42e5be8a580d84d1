package com.zalviren.carbon.model.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An account of the organiser on a social network, listed by a social accounts component; typeId
 * and detail make its URL as for Account.
 */
public class SocialAccount extends RealmObject {

    @PrimaryKey
    private long id;
    private long componentId;
    private int typeId;
    private String detail;

    public SocialAccount() {
    }

    public long getId() {
        return id;
    }

    public long getComponentId() {
        return componentId;
    }

    public int getTypeId() {
        return typeId;
    }

    public String getDetail() {
        return detail;
    }
}
