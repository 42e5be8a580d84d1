/*
 * Implements the user calls on top of a UserService that each returned stream gets from a Single.
 * Each call reaches one endpoint and reads its answer with singleOrError, which fails if the
 * endpoint emits nothing or more than one item. Answers that carry a user pass through toUser,
 * which turns a missing user into an error. getMyself and updateUser then store that user in the
 * session and in Realm before emitting it. createUser sets the session token and adds the device's
 * FCM token before sending, but does not save the returned user.
 */
package com.zalviren.carbon.provider.network.interactor.user;

import com.zalviren.carbon.model.entity.ProviderInfo;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.jsonapi.UserJsonApi;
import com.zalviren.carbon.model.request.CreateUserRequest;
import com.zalviren.carbon.provider.helper.CarbonAppInfoHelper;
import com.zalviren.carbon.model.response.CarbonObjectDocument;
import com.zalviren.carbon.model.response.TermsVersionResponse;
import com.zalviren.carbon.model.response.UserResponse;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.service.UserService;

import io.reactivex.Completable;
import io.reactivex.Single;

public class UserInteractorImpl implements UserInteractor {

    private final SessionManager sessionManager;
    private final RealmInteractor realmInteractor;
    /**
     * Every stream returned here subscribes to this afresh, so nothing is requested until a caller
     * subscribes.
     */
    private final Single<UserService> userServiceSingle;
    private final CarbonTelemetryListener telemetry;

    public UserInteractorImpl(SessionManager sessionManager, RealmInteractor realmInteractor,
                              Single<UserService> userServiceSingle, CarbonTelemetryListener telemetry) {
        this.sessionManager = sessionManager;
        this.realmInteractor = realmInteractor;
        this.userServiceSingle = userServiceSingle;
        this.telemetry = telemetry;
    }

    /**
     * Fails with a NullPointerException both when the document holds no data and when fromJsonApi
     * yields null, so later steps never see a null user.
     */
    private static Single<User> toUser(CarbonObjectDocument<UserJsonApi> document) {
        User user = document.get() != null ? User.fromJsonApi(document.get()) : null;
        return user != null ? Single.just(user) : Single.error(new NullPointerException("no user in the answer"));
    }

    /**
     * The user the backend returns becomes the session's user and is stored with the session.
     */
    private Single<User> saveToSession(User user) {
        // Steps run in order: the session user is set, loadUser stores the emitted value, then the
        // session reloads. loadSession() is invoked while the chain is built, but its Completable
        // runs only after loadUser completes. Any failure errors the Single; on success the
        // argument itself is emitted.
        return sessionManager.setUserAsync(user)
                .flatMapCompletable(realmInteractor::loadUser)
                .andThen(sessionManager.loadSession())
                .toSingleDefault(user);
    }

    /**
     * The profile fields the backend takes, from the user.
     */
    private static CreateUserRequest toRequest(User user) {
        // Copies eight profile fields and leaves the token, provider, provider uid and
        // notification key unset for createUser to fill in.
        CreateUserRequest request = new CreateUserRequest();
        request.setFirstName(user.getFirstName());
        request.setLastName(user.getLastName());
        request.setTitle(user.getTitle());
        request.setCompany(user.getCompany());
        request.setBio(user.getBio());
        request.setPictureUrl(user.getPictureUrl());
        request.setPlaceAddress(user.getPlaceAddress());
        request.setPlaceId(user.getPlaceId());
        return request;
    }

    @Override
    public Single<User> getMyself() {
        return userServiceSingle.flatMap(service -> service.getMyself().singleOrError())
                .flatMap(UserInteractorImpl::toUser)
                .flatMap(this::saveToSession);
    }

    @Override
    public Single<TermsVersionResponse> getTermsVersion() {
        return userServiceSingle.flatMap(service -> service.getTermsVersion().singleOrError());
    }

    @Override
    public Completable setUserTermsVersion(long version) {
        // ignoreElement drops the answer body, so only completion or an error reaches the caller;
        // deleteUser and logout behave the same way.
        return userServiceSingle.flatMap(service -> service.setUserTermsVersion(version).singleOrError())
                .ignoreElement();
    }

    @Override
    public Completable deleteUser(long userId) {
        return userServiceSingle.flatMap(service -> service.deleteUser(userId).singleOrError())
                .ignoreElement();
    }

    @Override
    public Completable logout() {
        return userServiceSingle.flatMap(service -> service.logout().singleOrError())
                .ignoreElement();
    }

    @Override
    public Single<String> loginWithCustom(String uid, String email, String provider, String accessToken) {
        // onErrorComplete swallows telemetry errors, so the token still reaches the caller if
        // tracking fails; a null token errors out before trackLogin is called.
        return userServiceSingle.flatMap(service -> service.loginWithCustom(uid, email, provider, accessToken).singleOrError())
                .flatMap(response -> response.getToken() != null
                        ? telemetry.trackLogin(provider).onErrorComplete().toSingleDefault(response.getToken())
                        : Single.<String>error(new NullPointerException("no custom token in the answer")));
    }

    /**
     * Sends the profile with the Firebase token the user signed in with, which becomes the
     * session's token: the backend knows the new user by it, here and in every later request.
     */
    @Override
    public Single<UserResponse> createUser(User user, ProviderInfo providerInfo) {
        // fromCallable defers setToken until subscription, so calling createUser without
        // subscribing changes no session state.
        return Single.fromCallable(() -> {
            sessionManager.setToken(user.getToken());
            CreateUserRequest request = toRequest(user);
            request.setToken(user.getToken());
            request.setProvider(providerInfo.getProviderType());
            request.setProviderUid(user.getUid());
            return request;
        })
                .flatMap(request -> CarbonAppInfoHelper.getNotificationFcmToken().map(token -> {
                    request.setNotificationKey(token);
                    return request;
                }))
                .flatMap(request -> userServiceSingle.flatMap(service -> service.createUser(request).singleOrError()))
                .flatMap(UserInteractorImpl::toUser)
                .map(UserResponse::new);
    }

    /**
     * The backend takes the profile of a signed-in caller's user creation, here the notification key alone.
     */
    @Override
    public Completable updateNotificationKey(String notificationKey) {
        // The request is built when the method is called, not on subscription, and every field
        // except the notification key stays unset.
        CreateUserRequest request = new CreateUserRequest();
        request.setNotificationKey(notificationKey);
        return userServiceSingle.flatMap(service -> service.createUser(request).singleOrError()).ignoreElement();
    }

    @Override
    public Single<User> updateUser(User user) {
        // Sends the User object itself rather than a CreateUserRequest built by toRequest.
        return userServiceSingle.flatMap(service -> service.updateUser(user).singleOrError())
                .flatMap(UserInteractorImpl::toUser)
                .flatMap(this::saveToSession);
    }
}
