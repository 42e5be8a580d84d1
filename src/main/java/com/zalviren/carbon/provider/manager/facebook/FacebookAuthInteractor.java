package com.zalviren.carbon.provider.manager.facebook;

import androidx.fragment.app.Fragment;

import com.zalviren.carbon.model.entity.FacebookUser;
import com.facebook.CallbackManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.FirebaseUser;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface FacebookAuthInteractor {

    /**
     * Receives the login screen's result; the fragment hands its activity results to it.
     */
    CallbackManager getCallbackManager();

    /**
     * Signs in with Facebook, then to Firebase with that login.
     */
    Single<FirebaseUser> login(Fragment fragment);

    Single<FirebaseUser> firebaseLogin(LoginResult loginResult);

    /**
     * Signs in with Facebook only, for the profile it gives.
     */
    Single<FacebookUser> loginInternal(Fragment fragment);

    Completable logout();
}
