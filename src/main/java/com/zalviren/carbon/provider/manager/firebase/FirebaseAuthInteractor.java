/*
 * Contract for the app's authentication with Firebase and Google sign-in. It covers credential,
 * email-and-password and custom-token sign-in, the Google account and client, access tokens,
 * account removal, password reset and sign-out. Most calls return an RxJava Single or Completable
 * that emits the result. getCurrentUser, isLandscape-free direct calls such as
 * getGoogleSignInClient and the two listener methods answer directly. FacebookAuthInteractorImpl
 * turns a Facebook token into a Firebase sign-in through authWithCredential.
 */
package com.zalviren.carbon.provider.manager.firebase;

import android.content.Intent;

import com.zalviren.carbon.model.entity.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

public interface FirebaseAuthInteractor {

    void addAuthStateListener(FirebaseAuth.AuthStateListener mAuthListener);

    /**
     * Takes the same listener instance that was given to addAuthStateListener.
     */
    void removeAuthStateListener(FirebaseAuth.AuthStateListener mAuthListener);

    Single<AuthResult> authWithCredential(AuthCredential authCredential);

    Single<List<String>> fetchSignInMethodsForEmail(String email);

    Single<AccessToken> getAccessToken();

    Single<AccessToken> getAccessToken(boolean forceRefresh);

    /**
     * Answers directly, unlike getCurrentUserAsync, which emits through a Single.
     */
    FirebaseUser getCurrentUser();

    Single<FirebaseUser> getCurrentUserAsync();

    Single<GoogleSignInAccount> getGoogleSignInAccount(Task<GoogleSignInAccount> task);

    GoogleSignInClient getGoogleSignInClient();

    Single<Boolean> isEmailExistWithProvider(String email);

    Completable removeAccount();

    Completable resetPassword(String email);

    Completable revokeAccessFromGooglePlus();

    Single<AccessToken> signInFirebase(String email, String password);

    Single<FirebaseUser> signInFirebaseWithAccount(GoogleSignInAccount acct);

    Single<FirebaseUser> signInFirebaseWithData(Intent data);

    Single<GoogleSignInAccount> signInGoogleWithData(Intent data);

    Single<FirebaseUser> signInWithCustomToken(String customToken);

    Completable signOutFromFirebase();

    Completable signOutFromGooglePlus();

    Single<AccessToken> signUpFirebase(String email, String password);

    Completable updateAccessToken();

    Completable updateAccessToken(boolean forceRefresh);

    Single<FirebaseUser> updateCurrentUserEmail(String email);
}
