/*
 * Turns a social account from its JSON:API form into a Realm-stored object with its id, component,
 * type and detail. A list is converted by running the single-item conversion on each element
 * through JsonApiIds.convert. The getters only read the fields.
 */
package com.zalviren.carbon.model.entity;

import com.zalviren.carbon.model.entity.jsonapi.SocialAccountJsonApi;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * An account of the organiser on a social network, listed by a social accounts component; typeId
 * and detail make its URL as for Account.
 */
public class SocialAccount extends RealmObject {

    @PrimaryKey
    private long id;
    private long componentId;
    /**
     * Kept as a plain int; nothing here checks that it names a known network.
     */
    private int typeId;
    private String detail;

    public SocialAccount() {
    }

    public static SocialAccount fromJsonApi(SocialAccountJsonApi jsonApi) {
        // A null payload yields null instead of an empty account.
        if (jsonApi == null) return null;
        SocialAccount socialAccount = new SocialAccount();
        socialAccount.id = JsonApiIds.idOf(jsonApi);
        socialAccount.componentId = jsonApi.getComponentId();
        socialAccount.typeId = jsonApi.getTypeId();
        socialAccount.detail = jsonApi.getDetail();
        return socialAccount;
    }

    public static List<SocialAccount> fromJsonApi(List<SocialAccountJsonApi> jsonApis) {
        return JsonApiIds.convert(jsonApis, (SocialAccountJsonApi jsonApi) -> fromJsonApi(jsonApi));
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
