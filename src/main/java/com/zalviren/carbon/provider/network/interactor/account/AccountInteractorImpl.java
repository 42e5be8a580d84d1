/*
 * Carries out account operations against the remote AccountService, which arrives as a Single, so
 * every call first waits for the service. After a successful server call, results are copied into
 * the signed-in user held by SessionManager and, on most paths, into Realm through
 * RealmInteractor. The two network reads fall back to cached data when the failure is an offline
 * error. The Realm-based list methods query the local database with no network call.
 */
package com.zalviren.carbon.provider.network.interactor.account;

import com.zalviren.carbon.model.entity.Account;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.request.BaseAccountRequest;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.network.service.AccountService;
import com.drarerex.frame.provider.manager.OfflineErrorManager;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;

public class AccountInteractorImpl implements AccountInteractor {
    private final SessionManager sessionManager;
    private final RealmInteractor realmInteractor;
    private final Single<AccountService> accountServiceSingle;

    public AccountInteractorImpl(SessionManager sessionManager, RealmInteractor realmInteractor, Single<AccountService> accountServiceSingle) {
        this.sessionManager = sessionManager;
        this.realmInteractor = realmInteractor;
        this.accountServiceSingle = accountServiceSingle;
    }

    /**
     * Returns null when no user is signed in. Callers that use this method directly check for null
     * before touching the account list.
     */
    private synchronized User getUser() {
        return SessionManager.getCurrentUser();
    }

    /**
     * Reads the user only when subscribed. In RxJava 2, Single.fromCallable signals a
     * NullPointerException when the callable returns null, so with no signed-in user this Single
     * fails.
     */
    private synchronized Single<User> getUserAsync() {
        return Single.fromCallable(this::getUser);
    }

    @Override
    public Single<Account> addAccount(Account account) {
        BaseAccountRequest request = new BaseAccountRequest();
        request.setDetail(account.getDetail());
        request.setTypeId(account.getTypeId());
        // singleOrError fails if the service stream completes empty or emits more than one item.
        // Only detail and typeId from the passed account are sent.
        return accountServiceSingle.flatMap(service -> service.addAccount(request).singleOrError())
                .flatMap(baseAccountResponse -> {
                    Account createdAccount = baseAccountResponse.getAccount();
                    User user = getUser();
                    if (user != null) {
                        ArrayList<Account> accounts = user.getAccounts();
                        accounts.add(createdAccount);
                        user.setAccounts(accounts);

                        // The session receives a property copy of the user, while Realm is loaded
                        // from the original object. The created account is emitted only after both
                        // the session save and the Realm load complete.
                        User asyncUser = new User();
                        BeanUtils.copyProperties(asyncUser, user);
                        return sessionManager.setUserAsync(asyncUser)
                                .flatMapCompletable(savedUser -> realmInteractor.loadUser(user))
                                .andThen(Single.just(createdAccount));
                    }
                    // With no signed-in user, the new account is still returned, but neither the
                    // session nor Realm is updated.
                    return Single.just(createdAccount);
                });
    }

    @Override
    public Completable deleteAccount(Account account) {
        // The local Realm row is removed only after the server delete succeeds. A server failure
        // leaves Realm and the session user untouched.
        return accountServiceSingle.flatMap(service -> service.deleteAccount(account.getId()).singleOrError())
                .flatMap(baseAccountResponse -> {
                    Account asyncAccount = new Account();
                    BeanUtils.copyProperties(asyncAccount, account);
                    return realmInteractor.deleteAccount(asyncAccount.getId()).andThen(Single.just(asyncAccount));
                })
                .flatMapCompletable(deletedAccount -> {
                    User user = getUser();
                    if (user != null) {
                        ArrayList<Account> accounts = user.getAccounts();
                        // List.remove(Object) matches entries by Account.equals. For example, [A,
                        // B] with B deleted becomes [A]. If nothing matches, the list is saved
                        // unchanged.
                        accounts.remove(deletedAccount);
                        user.setAccounts(accounts);

                        User asyncUser = new User();
                        BeanUtils.copyProperties(asyncUser, user);
                        return sessionManager.setUserAsync(asyncUser)
                                .flatMapCompletable(savedUser -> realmInteractor.loadUser(user));
                    }
                    return Completable.complete();
                });
    }

    @Override
    public Single<Account> getAccount(long accountId) {
        return accountServiceSingle.flatMap(service -> service.getAccount(accountId).singleOrError())
                .flatMap(baseAccountResponse -> {
                    Account account = baseAccountResponse.getAccount();
                    return RealmInteractorImpl.copyToRealmOrUpdateAsync(account);
                })
                .onErrorResumeNext(throwable -> {
                    // Only an offline error with a cached row falls back to the local copy. Any
                    // other failure, or an offline failure with no cached row, rethrows the
                    // original error.
                    if (OfflineErrorManager.isOfflineError(throwable)) {
                        // The default Realm is opened just for this lookup and closed by
                        // try-with-resources. The value returned is the result of
                        // copyObjectProperties, not realmAccount, which belongs to the closed
                        // instance.
                        try (Realm realm = Realm.getDefaultInstance()) {
                            Account realmAccount = RealmInteractorImpl.getRealmObjectById(realm, Account.class, accountId);
                            if (realmAccount != null) {
                                Account account = RealmInteractorImpl.copyObjectProperties(realm, realmAccount);
                                if (account != null) {
                                    return Single.just(account);
                                }
                            }
                        }
                    }
                    return Single.error(throwable);
                });
    }

    @Override
    public Single<List<Account>> getUserAccountList() {
        return accountServiceSingle.flatMap(service -> service.getAccountList().singleOrError())
                .flatMap(accountListResponse -> {
                    List<Account> accounts = accountListResponse.getAccounts();
                    User user = getUser();
                    if (user != null) {
                        // The server list replaces the user's accounts outright, so entries
                        // missing from the response disappear.
                        user.setAccounts(accounts);

                        User asyncUser = new User();
                        BeanUtils.copyProperties(asyncUser, user);
                        return sessionManager.setUserAsync(asyncUser)
                                .flatMapCompletable(savedUser -> realmInteractor.loadUser(user))
                                .andThen(Single.just(accounts));
                    }
                    return Single.just(accounts);
                })
                .onErrorResumeNext(throwable -> {
                    // When offline, the session user's stored accounts are returned. With no
                    // signed-in user, the offline error itself is rethrown.
                    if (OfflineErrorManager.isOfflineError(throwable)) {
                        User user = getUser();
                        if (user != null) {
                            return Single.just(user.getAccounts());
                        }
                    }
                    return Single.error(throwable);
                });
    }

    @Override
    public Single<Account> updateAccount(Account account) {
        return accountServiceSingle.flatMap(service -> service.updateAccount(account.getId(), account).singleOrError())
                .flatMap(baseAccountResponse -> {
                    Account updatedAccount = baseAccountResponse.getAccount();

                    Account asyncAccount = new Account();
                    BeanUtils.copyProperties(asyncAccount, updatedAccount);

                    return realmInteractor.loadAccount(updatedAccount).andThen(Single.just(asyncAccount));
                })
                .flatMap(updatedAccount -> {
                    User user = getUser();
                    if (user != null) {
                        ArrayList<Account> accounts = user.getAccounts();
                        // The old entry is found through the caller's account and the updated one
                        // is appended, so it moves to the end of the list. For example, [A, B, C]
                        // with B updated becomes [A, C, B'].
                        accounts.remove(account);
                        accounts.add(updatedAccount);
                        user.setAccounts(accounts);

                        User asyncUser = new User();
                        BeanUtils.copyProperties(asyncUser, user);
                        return sessionManager.setUserAsync(asyncUser).flatMap(asyncUser1 -> Single.just(updatedAccount));
                    }
                    return Single.just(updatedAccount);
                });
    }

    @Override
    public Single<RealmResults<Account>> getUserAccountList(Realm realm) {
        // Resolves the current user's id first. With no signed-in user, this fails with the
        // NullPointerException from getUserAsync.
        return getUserAsync().flatMap(user -> getUserAccountList(realm, user.getId()));
    }

    @Override
    public Single<RealmResults<Account>> getUserAccountList(Realm realm, long userId) {
        // The query runs on the subscribing thread when subscribed. Realm instances are confined
        // to the thread that opened them, so this must be subscribed on realm's thread.
        return Single.fromCallable(() -> realm.where(Account.class).equalTo("userId", userId).findAll());
    }
}
