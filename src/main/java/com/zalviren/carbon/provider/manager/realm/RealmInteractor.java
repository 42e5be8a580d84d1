/*
 * Completable-returning writes to Realm of the session, user, account and event collections, plus
 * deleting everything or one account by its id. SessionManager.loadSession passes its own instance
 * to loadSession, and clearSessionTask ends with deleteAll.
 */
package com.zalviren.carbon.provider.manager.realm;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.realm.RealmFeaturedEvents;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.provider.manager.session.SessionManager;

import io.reactivex.Completable;
import io.realm.RealmList;

public interface RealmInteractor {

    Completable loadSession(@Nullable SessionManager sessionManager);

    Completable loadUser(@Nullable User user);

    Completable loadAccount(@Nullable Account account);

    Completable loadAllEventList(@Nullable RealmList<Event> eventList);

    Completable loadMyEvents(@Nullable RealmMyEvents myEvents);

    Completable loadFeaturedEvents(@Nullable RealmFeaturedEvents realmFeaturedEvents);

    Completable deleteAll();

    Completable deleteAccount(long accountID);
}
