package com.zalviren.carbon.model.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * How the user sorts the attendees of one component (id = component id): 1 first name, 2 last
 * name, 3 title, 4 company.
 */
public class AttendeeOrder extends RealmObject {

    @PrimaryKey
    private long id;
    private int orderType;

    public AttendeeOrder() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }
}
