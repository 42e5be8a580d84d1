/*
 * LinkedIn sign-in contract: login yields the user, logout ends the session, the token is read
 * synchronously, and retrievePhoto yields a picture URL.
 */
package com.zalviren.carbon.provider.manager.linkedin;

import com.zalviren.carbon.model.entity.LinkedInUser;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface LinkedInAuthInteractor {

    Single<LinkedInUser> login();

    Completable logout();

    String getCurrentAccessToken();

    Single<String> retrievePhoto();
}
