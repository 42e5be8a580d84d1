package com.zalviren.carbon.provider.network.interactor.user;

import com.zalviren.carbon.model.entity.ProviderInfo;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.response.TermsVersionResponse;
import com.zalviren.carbon.model.response.UserResponse;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface UserInteractor {

    Single<User> getMyself();

    Single<TermsVersionResponse> getTermsVersion();

    Completable setUserTermsVersion(long version);

    Completable deleteUser(long userId);

    Completable logout();

    /**
     * Emits the custom token that signs the user in to Firebase.
     */
    Single<String> loginWithCustom(String uid, String email, String provider, String accessToken);

    Single<UserResponse> createUser(User user, ProviderInfo providerInfo);

    Single<User> updateUser(User user);

    /**
     * Sends the device's push token as the signed-in user's notification key.
     */
    Completable updateNotificationKey(String notificationKey);
}
