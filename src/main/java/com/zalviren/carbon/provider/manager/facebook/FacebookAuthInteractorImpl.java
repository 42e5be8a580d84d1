/*
 * Signs users in with Facebook through the SDK's LoginManager; login also exchanges the Facebook
 * access token for a Firebase sign-in through FirebaseAuthInteractor. Both login and loginInternal
 * start from facebookLogin, which registers a callback on this instance's CallbackManager and then
 * opens the login screen. The answer arrives only after the hosting fragment forwards its activity
 * result to getCallbackManager(). One CallbackManager serves every call made on the instance.
 */
package com.zalviren.carbon.provider.manager.facebook;

import androidx.fragment.app.Fragment;

import com.zalviren.carbon.model.entity.FacebookUser;
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractor;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseUser;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Arrays;
import java.util.List;

public class FacebookAuthInteractorImpl implements FacebookAuthInteractor {

    /**
     * The permissions the login screen asks for: email and public profile.
     */
    static final List<String> READ_PERMISSIONS = Arrays.asList("email", "public_profile");
    /**
     * The format of the profile-picture address; %s takes the Facebook user id.
     */
    static final String PICTURE_URL = "https://graph.facebook.com/%s/picture?type=large";

    private final FirebaseAuthInteractor firebaseAuthInteractor;
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    public FacebookAuthInteractorImpl(FirebaseAuthInteractor firebaseAuthInteractor) {
        this.firebaseAuthInteractor = firebaseAuthInteractor;
    }

    @Override
    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Emits the login result once the login screen has answered; a cancelled login fails.
     */
    private Single<LoginResult> facebookLogin(Fragment fragment) {
        return Single.create(emitter -> {
            // The callback is registered before the login screen opens, so its answer can't be
            // missed.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    emitter.onSuccess(loginResult);
                }

                @Override
                public void onCancel() {
                    // tryOnError does nothing once the emitter has already finished or been
                    // disposed, instead of sending the error to RxJava's global error handler.
                    emitter.tryOnError(new FacebookException("Facebook login cancelled"));
                }

                @Override
                public void onError(FacebookException error) {
                    emitter.tryOnError(error);
                }
            });
            LoginManager.getInstance().logInWithReadPermissions(fragment, READ_PERMISSIONS);
        });
    }

    @Override
    public Single<FirebaseUser> login(Fragment fragment) {
        return facebookLogin(fragment).flatMap(this::firebaseLogin);
    }

    @Override
    public Single<FirebaseUser> firebaseLogin(LoginResult loginResult) {
        // The Facebook token becomes a Firebase credential, and the signed-in Firebase user of the
        // result is emitted.
        return firebaseAuthInteractor.authWithCredential(FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken()))
                .map(authResult -> authResult.getUser());
    }

    @Override
    public Single<FacebookUser> loginInternal(Fragment fragment) {
        return facebookLogin(fragment).map(loginResult -> {
            FacebookUser facebookUser = new FacebookUser();
            // Only the picture URL is filled in; the other FacebookUser fields keep their
            // defaults.
            facebookUser.setPictureUrl(String.format(PICTURE_URL, loginResult.getAccessToken().getUserId()));
            return facebookUser;
        });
    }

    @Override
    public Completable logout() {
        // Signs out of Facebook only; the Firebase sign-in is left as it is.
        return Completable.fromAction(() -> LoginManager.getInstance().logOut());
    }
}
