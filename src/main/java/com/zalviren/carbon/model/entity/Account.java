/*
 * Realm-stored contact detail of a user, built from its JSON:API form by fromJsonApi; identity is
 * the primary key id alone.
 */
package com.zalviren.carbon.model.entity;

import com.google.gson.annotations.SerializedName;
import com.zalviren.carbon.model.entity.jsonapi.AccountJsonApi;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A contact detail of a user: typeId 5 e-mail, 8 phone, 10 website; other types hold a URL.
 */
public class Account extends RealmObject {

    @PrimaryKey
    private long id;
    @SerializedName("user_id")
    private long userId;
    @SerializedName("type_id")
    private int typeId;
    private String detail;

    /**
     * Realm needs this public no-argument constructor to create instances.
     */
    public Account() {
    }

    /**
     * Copies each attribute and takes the primary key from JsonApiIds.idOf; unlike
     * Attendee.fromJsonApi it has no null check, so the argument must be non-null.
     */
    static Account fromJsonApi(AccountJsonApi jsonApi) {
        Account account = new Account();
        account.id = JsonApiIds.idOf(jsonApi);
        account.userId = jsonApi.getUserId();
        account.typeId = jsonApi.getTypeId();
        account.detail = jsonApi.getDetail();
        return account;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Compares ids only, so two copies of the same row are equal even if detail or typeId differ.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Account && ((Account) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
