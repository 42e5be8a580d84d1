/*
 * Declares account operations as Rx types: Single for those that give back an account or a list,
 * Completable for deletion. Two overloads read the list from a Realm the caller supplies, one
 * filtered by a user id.
 */
package com.zalviren.carbon.provider.network.interactor.account;

import com.zalviren.carbon.model.entity.Account;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public interface AccountInteractor {

    Single<Account> addAccount(Account account);

    Completable deleteAccount(Account account);

    Single<Account> getAccount(long accountId);

    Single<List<Account>> getUserAccountList();

    Single<Account> updateAccount(Account account);

    Single<RealmResults<Account>> getUserAccountList(Realm realm);

    Single<RealmResults<Account>> getUserAccountList(Realm realm, long userId);
}
