/*
 * Wraps the task-based Firebase Authentication and Google Sign-In calls as RxJava Single and
 * Completable streams. Each stream is built lazily, so the underlying call starts only on
 * subscription, and the task's success and failure listeners feed the emitter. All methods share
 * one GoogleSignInClient, built in the constructor from getGoogleSignInOptions, and they look up
 * the default FirebaseAuth instance on every call. Google sign-in runs from the result intent to a
 * task, then to the account, a credential and the Firebase user. Email sign-in and sign-up end in
 * getAccessToken, whose token updateAccessToken hands to SessionManager.
 */
package com.zalviren.carbon.provider.manager.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.AccessToken;
import com.zalviren.carbon.model.entity.LinkedInUser;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.drarerex.frame.provider.helper.BreadcrumbHelper;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.List;

public class FirebaseAuthInteractorImpl implements FirebaseAuthInteractor {

    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name; it tags every
     * log line and breadcrumb written here.
     */
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * Built once per instance and never replaced; revokeAccessFromGooglePlus and
     * signOutFromGooglePlus call it, and getGoogleSignInClient returns it.
     */
    private GoogleSignInClient googleSignInClient;

    public FirebaseAuthInteractorImpl(Context context) {
        googleSignInClient = createGoogleSignInClient(context);
    }

    /**
     * Static so a client can be made without an interactor; it uses the same options as the
     * Activity overload further down.
     */
    public static GoogleSignInClient createGoogleSignInClient(Context context) {
        GoogleSignInOptions gso = getGoogleSignInOptions();
        return GoogleSignIn.getClient(context, gso);
    }

    /**
     * Shared failure path for authWithCredential, signInFirebase and signUpFirebase. A disposed
     * emitter gets nothing, because RxJava would send an error to a disposed emitter to its global
     * error handler instead of a subscriber. For the wrapped types, only the localized message is
     * passed on, not the original exception object.
     */
    private void executeError(Exception e, SingleEmitter singleEmitter) {
        if (!singleEmitter.isDisposed()) {
            BreadcrumbHelper.leaveErrorBreadcrumb(TAG, "onFailure: ", e);
            // expected auth failures (bad credentials, existing or unknown user) are wrapped as OnPurposeException
            if (e instanceof FirebaseAuthInvalidCredentialsException || e instanceof FirebaseAuthUserCollisionException || e instanceof FirebaseAuthInvalidUserException) {
                singleEmitter.onError(new OnPurposeException(e.getLocalizedMessage()));
            } else {
                singleEmitter.onError(e);
            }
        }
    }

    /**
     * Looks up the instance on each call instead of caching it in a field, so every method works
     * against the same default FirebaseAuth.
     */
    private FirebaseAuth getCurrentFirebaseAuth() {
        return FirebaseAuth.getInstance();
    }

    private static GoogleSignInOptions getGoogleSignInOptions() {
        // The id is read from resources each time options are built. requestIdToken is what makes
        // acct.getIdToken() available later in signInFirebaseWithAccount.
        String serverClientId = ResourceHelper.getString(R.string.default_web_client_id);
        // The same server client id is passed to both requestIdToken and requestServerAuthCode, and one extra scope is requested on
        // top of what the builder chain sets.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(serverClientId).requestServerAuthCode(serverClientId).requestEmail().requestProfile().requestScopes(new Scope("https://www.googleapis.com/auth/plus.me")).build();

    }

    /**
     * The Single succeeds with the task itself, even when that task has already failed; the
     * failure reaches the subscriber only once getGoogleSignInAccount listens on it.
     */
    private Single<Task<GoogleSignInAccount>> getGoogleSignInTask(final Intent data) {
        return Single.create(new SingleOnSubscribe<Task<GoogleSignInAccount>>() {
            @Override
            public void subscribe(SingleEmitter<Task<GoogleSignInAccount>> e) throws Exception {
                e.onSuccess(GoogleSignIn.getSignedInAccountFromIntent(data));
            }
        });
    }

    @Override
    public void addAuthStateListener(FirebaseAuth.AuthStateListener mAuthListener) {
        // A null listener is silently ignored rather than handed to FirebaseAuth;
        // removeAuthStateListener does the same.
        if (mAuthListener != null) {
            getCurrentFirebaseAuth().addAuthStateListener(mAuthListener);
        }
    }

    @Override
    public Single<AuthResult> authWithCredential(final AuthCredential authCredential) {
        // Each subscription starts a new signInWithCredential call. Success is emitted without a
        // disposed check, while failures go through executeError.
        return Single.create((SingleOnSubscribe<AuthResult>) emitter ->
                getCurrentFirebaseAuth().signInWithCredential(authCredential)
                        .addOnSuccessListener(authResult -> {
                            // The message uses the credential's toString and is written only after
                            // the sign-in succeeds.
                            Logger.debug(TAG, "authWithCredential() called with: authCredential = [" + authCredential + "]");
                            emitter.onSuccess(authResult);
                        })
                        .addOnFailureListener(e -> executeError(e, emitter))
        );
    }

    @Override
    public Single<List<String>> fetchSignInMethodsForEmail(final String email) {
        // Logged when the method is called, not when the Single is subscribed, so it appears even
        // if nobody subscribes.
        Logger.debug(TAG, "fetchSignInMethodsForEmail() called with: email = [" + email + "]");
        return Single.create(new SingleOnSubscribe<List<String>>() {
            @Override
            public void subscribe(final SingleEmitter<List<String>> emitter) throws Exception {
                getCurrentFirebaseAuth().fetchSignInMethodsForEmail(email)
                        .addOnSuccessListener(new OnSuccessListener<SignInMethodQueryResult>() {
                            @Override
                            public void onSuccess(SignInMethodQueryResult signInMethodQueryResult) {
                                Logger.debug(TAG, "onSuccess() called with: signInMethodQueryResult = [" + signInMethodQueryResult + "]");
                                // The list of methods is passed through as returned;
                                // isEmailExistWithProvider turns an empty list into false.
                                emitter.onSuccess(signInMethodQueryResult.getSignInMethods());
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // The disposed check keeps a late failure away from an emitter
                                // whose subscriber is gone, which RxJava would otherwise report as
                                // undeliverable.
                                if (!emitter.isDisposed()) {
                                    BreadcrumbHelper.leaveErrorBreadcrumb(TAG, "onFailure: ", e);
                                    emitter.onError(e);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public Single<AccessToken> getAccessToken() {
        // Forces a refresh, so each call asks Firebase for a new ID token instead of reusing a
        // cached one; signInFirebase and signUpFirebase both go through here.
        return getAccessToken(true);
    }

    @Override
    public FirebaseUser getCurrentUser() {
        // Synchronous and can return null when no one is signed in; the async variant below turns
        // that null into an error.
        return getCurrentFirebaseAuth().getCurrentUser();
    }

    @Override
    public Single<FirebaseUser> getCurrentUserAsync() {
        // The user is read at subscription time. When no user is signed in, removeAccount,
        // updateCurrentUserEmail, updateFirebaseUserWithLinkedIn and getAccessToken fail with this
        // NullPointerException before any Firebase call is made.
        return Single.create((SingleOnSubscribe<FirebaseUser>) emitter -> {
            FirebaseUser firebaseUser = getCurrentUser();
            if (firebaseUser != null) {
                emitter.onSuccess(firebaseUser);
            } else {
                emitter.onError(new NullPointerException("Current Firebase User is null"));
            }
        });
    }

    @Override
    public Single<GoogleSignInAccount> getGoogleSignInAccount(Task<GoogleSignInAccount> task) {
        Logger.debug(TAG, "getGoogleSignInAccount() called with: task = [" + task + "]");

        // Listeners are attached to the caller's task. If the task is already complete, it still
        // invokes them, so a result that has already arrived is not lost.
        return Single.create(emitter -> task.addOnSuccessListener((OnSuccessListener<GoogleSignInAccount>) account -> {
            if (!emitter.isDisposed()) {
                emitter.onSuccess(account);
            }
        })
                .addOnFailureListener(e -> {
                    if (!emitter.isDisposed()) {
                        BreadcrumbHelper.leaveErrorBreadcrumb(TAG, "Google sign in failed", e);
                        emitter.onError(e);
                    }
                }));
    }

    @Override
    public GoogleSignInClient getGoogleSignInClient() {
        return googleSignInClient;
    }

    @Override
    public Single<Boolean> isEmailExistWithProvider(String email) {
        // Acts as a map over the fetched list, giving true when at least one sign-in method
        // exists: ["password"] gives true and an empty list gives false. Fetch errors pass through
        // unchanged.
        return fetchSignInMethodsForEmail(email)
                .flatMap(signInMethods -> Single.just(ListUtils.isNotEmptyCollection(signInMethods)));
    }

    @Override
    public Completable removeAccount() {
        // The current user is resolved first and then deleted. Completion carries no value, and
        // the failure listener has no disposed check.
        return getCurrentUserAsync().flatMapCompletable(firebaseUser -> Completable.create(emitter -> firebaseUser.delete()
                .addOnSuccessListener(aVoid -> emitter.onComplete())
                .addOnFailureListener(e -> {
                    BreadcrumbHelper.leaveErrorBreadcrumb(TAG, "onFailure: ", e);
                    // The event is sent at INFO severity, and the boolean from CarbonApp decides
                    // whether Bugsnag sends it at all; returning false discards it. The error is
                    // emitted whichever way that goes.
                    Bugsnag.notify(e, event -> {
                        event.setSeverity(Severity.INFO);
                        return CarbonApp.getInstance().notifyBugsnagOnException();
                    });
                    emitter.onError(e);
                })));
    }

    @Override
    public void removeAuthStateListener(FirebaseAuth.AuthStateListener mAuthListener) {
        if (mAuthListener != null) {
            getCurrentFirebaseAuth().removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public Completable resetPassword(String email) {
        // Completes once the reset email request succeeds; only the failure path checks whether
        // the emitter is disposed.
        return Completable.create(emitter -> getCurrentFirebaseAuth().sendPasswordResetEmail(email)
                .addOnSuccessListener(aVoid -> emitter.onComplete())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (!emitter.isDisposed()) {
                            BreadcrumbHelper.leaveErrorBreadcrumb(TAG, "onFailure: ", e);
                            emitter.onError(e);
                        }
                    }
                }));
    }

    @Override
    public Completable revokeAccessFromGooglePlus() {
        return Completable.create(emitter -> {
            // signOut() runs before the client call. If it throws, Completable.create turns that into an
            // error, unlike signOutFromFirebase, which swallows it.
            getCurrentFirebaseAuth().signOut();
            // By this point Firebase is already signed out, so a failed revokeAccess still leaves
            // the user signed out of Firebase while the stream reports an error.
            googleSignInClient.revokeAccess()
                    .addOnSuccessListener(aVoid -> emitter.onComplete())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (!emitter.isDisposed()) {
                                BreadcrumbHelper.leaveErrorBreadcrumb(TAG, "onFailure: ", e);
                                emitter.onError(e);
                            }
                        }
                    });
        });
    }

    @Override
    public Single<AccessToken> signInFirebase(String email, String password) {
        // Emits the AccessToken of the newly signed-in user rather than the AuthResult. After the
        // sign-in succeeds, getAccessToken() reads the now-current user and fetches a fresh token
        // for it. A failed sign-in stops before any token request.
        return Single.create(emitter ->
                getCurrentFirebaseAuth().signInWithEmailAndPassword(email, password)
                        .addOnSuccessListener(authResult -> {
                            Logger.debug(TAG, "onSuccess() called with: authResult = [" + authResult + "]");
                            emitter.onSuccess(authResult);
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                executeError(e, emitter);
                            }
                        })
        ).flatMap(authResult -> getAccessToken());
    }

    @Override
    public Single<FirebaseUser> signInFirebaseWithAccount(final GoogleSignInAccount acct) {
        // acct.getId() runs when the method is called, so a null account throws right away instead
        // of arriving as a stream error.
        Logger.debug(TAG, "signInFirebaseWithAccount:" + acct.getId());
        return Single.create(new SingleOnSubscribe<AuthCredential>() {
            @Override
            public void subscribe(SingleEmitter<AuthCredential> emitter) throws Exception {
                // The credential is built from acct.getIdToken() alone, with null as the second argument,
                // and only on subscription.
                AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
                emitter.onSuccess(credential);
            }
        }).flatMap(authCredential -> authWithCredential(authCredential).
                map(AuthResult::getUser));
    }

    @Override
    public Single<FirebaseUser> signInFirebaseWithData(Intent data) {
        Logger.debug(TAG, "signInFirebaseWithData() called with: data = [" + data + "]");
        // Full chain: the result intent yields a task, the task yields the account, the account's
        // ID token yields a credential, and Firebase sign-in with it yields the user. The first
        // failing step ends the chain with its error.
        return signInGoogleWithData(data)
                .flatMap(this::signInFirebaseWithAccount);
    }

    @Override
    public Single<GoogleSignInAccount> signInGoogleWithData(Intent data) {
        // Neither step signs in to Firebase; callers that only need the Google account stop here.
        return getGoogleSignInTask(data)
                .flatMap(this::getGoogleSignInAccount);
    }

    @Override
    public Single<FirebaseUser> signInWithCustomToken(String customToken) {
        // The custom token itself is never written to the log, only the fact that the call was
        // made.
        Logger.debug(TAG, "signInWithCustomToken() called");
        return Single.create(new SingleOnSubscribe<FirebaseUser>() {
            @Override
            public void subscribe(final SingleEmitter<FirebaseUser> emitter) throws Exception {
                Logger.debug(TAG, "subscribe() called with: emitter = [" + emitter + "]");
                // Each subscription issues a new signInWithCustomToken call, and only the
                // resulting user is emitted.
                getCurrentFirebaseAuth().signInWithCustomToken(customToken)
                        .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {
                                Logger.debug(TAG, "onSuccess() called with: authResult = [" + authResult + "]");
                                emitter.onSuccess(authResult.getUser());
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                if (!emitter.isDisposed()) {
                                    BreadcrumbHelper.leaveErrorBreadcrumb(TAG, "onFailure: ", e);
                                    emitter.onError(e);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public Completable signOutFromFirebase() {
        // Always completes. An exception from signOut() is only logged, so callers cannot tell whether
        // it succeeded.
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter e) throws Exception {
                try {
                    getCurrentFirebaseAuth().signOut();
                } catch (Exception ex) {
                    Logger.error(TAG, "subscribe: signOutFromFirebase", ex);
                }
                e.onComplete();
            }
        });
    }

    @Override
    public Completable signOutFromGooglePlus() {
        return Completable.create(emitter -> {
            // The Firebase sign-out runs first and is not undone if the client's signOut fails, so
            // the error reaches the subscriber with the user already signed out of Firebase.
            getCurrentFirebaseAuth().signOut();
            // Same shape as revokeAccessFromGooglePlus, but calls signOut() on the client instead of
            // revokeAccess().
            googleSignInClient.signOut()
                    .addOnSuccessListener(aVoid -> emitter.onComplete())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (!emitter.isDisposed()) {
                                BreadcrumbHelper.leaveErrorBreadcrumb(TAG, "onFailure: ", e);
                                emitter.onError(e);
                            }
                        }
                    });
        });
    }

    @Override
    public Single<AccessToken> signUpFirebase(final String email, final String password) {
        // Creating the account also signs the new user in to Firebase, which is why the following
        // getAccessToken finds a current user. Collision and invalid-credential failures become
        // OnPurposeException through executeError.
        return Single.create((SingleOnSubscribe<AuthResult>) emitter ->
                getCurrentFirebaseAuth().createUserWithEmailAndPassword(email, password)
                        .addOnSuccessListener(authResult -> {
                            Logger.debug(TAG, "onSuccessCalled() called with: authResult = [" + authResult + "]");
                            if (!emitter.isDisposed()) {
                                emitter.onSuccess(authResult);
                            }
                        })
                        .addOnFailureListener(e -> executeError(e, emitter))
        ).flatMap(authResult -> getAccessToken());
    }

    @Override
    public Completable updateAccessToken() {
        // Uses a forced refresh, the same default as the no-argument getAccessToken.
        return updateAccessToken(true);
    }

    @Override
    public Single<FirebaseUser> updateCurrentUserEmail(String email) {
        // After updateEmail succeeds, getCurrentUser() is read again rather than reusing the
        // captured currentUser, so the emitted object reflects the current state of the auth
        // instance.
        return getCurrentUserAsync().flatMap(currentUser -> Single.create(emitter ->
                currentUser.updateEmail(email)
                        .addOnSuccessListener(aVoid -> {
                            Logger.debug(TAG, "onSuccess() called with: aVoid = [" + aVoid + "]");
                            emitter.onSuccess(getCurrentUser());
                        })
                        .addOnFailureListener(e -> {
                            BreadcrumbHelper.leaveErrorBreadcrumb(TAG, "onFailure: ", e);
                            emitter.onError(e);
                        })));
    }

    public Single<FirebaseUser> updateFirebaseUserWithLinkedIn(final LinkedInUser linkedInUser) {
        // The profile fields are read when the Single is subscribed. An exception while building
        // the request, for example from Uri.parse, is thrown inside subscribe, and Single.create
        // delivers it to the subscriber as an error.
        return getCurrentUserAsync().flatMap(firebaseUser -> Single.create(new SingleOnSubscribe<FirebaseUser>() {
            @Override
            public void subscribe(final SingleEmitter<FirebaseUser> emitter) throws Exception {
                firebaseUser.updateProfile(new UserProfileChangeRequest.Builder()
                        .setDisplayName(ResourceHelper.getFormattedString(R.string.name_surname_holder, linkedInUser.getFirstName(), linkedInUser.getLastName()))
                        .setPhotoUri(Uri.parse(linkedInUser.getPictureUrl())).build())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Logger.debug(TAG, "onSuccess() called with: aVoid = [" + aVoid + "]");
                                emitter.onSuccess(getCurrentUser());
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                if (!emitter.isDisposed()) {
                                    BreadcrumbHelper.leaveErrorBreadcrumb(TAG, "onFailure: ", e);
                                    emitter.onError(e);
                                }
                            }
                        });

            }
        }));
    }

    /**
     * Activity overload of the Context factory above; it builds its options from the same
     * getGoogleSignInOptions.
     */
    public static GoogleSignInClient createGoogleSignInClient(Activity activity) {
        GoogleSignInOptions gso = getGoogleSignInOptions();
        return GoogleSignIn.getClient(activity, gso);
    }

    @Override
    public Single<AccessToken> getAccessToken(boolean forceRefresh) {
        // Passing true makes Firebase fetch a new token, while false may return a cached one that
        // is still valid. The uid is read again through getCurrentUser() rather than from
        // currentUser, and any exception while building the AccessToken, such as a null user by
        // then, is caught and emitted as the error.
        return getCurrentUserAsync().flatMap(currentUser -> Single.create(emitter -> currentUser.getIdToken(forceRefresh)
                .addOnSuccessListener(tokenResult -> {
                    Logger.debug(TAG, "getAccessToken onSuccess() called with: tokenResult = [" + tokenResult + "]");
                    try {
                        final String uid = getCurrentUser().getUid();
                        final String accessToken = tokenResult.getToken();
                        emitter.onSuccess(new AccessToken(uid, accessToken));
                    } catch (Exception e) {
                        Logger.error(TAG, "getAccessToken: catch: ", e);
                        emitter.onError(e);
                    }
                })
                .addOnFailureListener(e -> {
                    BreadcrumbHelper.leaveErrorBreadcrumb(TAG, "getAccessToken onFailure: ", e);
                    emitter.onError(e);
                })));
    }

    @Override
    public Completable updateAccessToken(boolean forceRefresh) {
        Logger.debug(TAG, "updateAccessToken() called with: forceRefresh = [" + forceRefresh + "]");
        // When the token arrives it is stored with setToken before loadSession's Completable is
        // returned, so a later load failure does not undo the stored token. The result completes
        // or fails with loadSession. A null SessionManager becomes an error without touching the
        // session.
        return getAccessToken(forceRefresh).flatMapCompletable(
                accessToken -> {
                    String token = accessToken.getToken();
                    Logger.debug(TAG, "updateAccessToken token received");
                    SessionManager sessionManager = SessionManager.getInstance();
                    if (sessionManager != null) {
                        sessionManager.setToken(token);
                        return sessionManager.loadSession();
                    } else {
                        return Completable.error(new RuntimeException("updateAccessToken sessionManager is null"));
                    }
                });
    }

}
