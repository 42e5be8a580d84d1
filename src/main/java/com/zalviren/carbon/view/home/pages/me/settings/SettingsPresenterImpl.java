/*
 * Runs the settings screen's account actions as RxJava chains bound to the attached SettingsView.
 * logout and deleteAccount share one shape: a server call, then a telemetry event whose failure is
 * ignored, then clearing the session, then a switch to the splash screen on the main thread.
 * checkDelete re-authenticates the user with the sign-in method Firebase reports for their email,
 * checks that the same email came back, removes the Firebase account and then calls deleteAccount.
 * attachView must run before checkDelete or onActivityResult, because it creates the Firebase and
 * Facebook interactors they use. A Google sign-in started by checkDelete finishes through
 * onActivityResult.
 */
package com.zalviren.carbon.view.home.pages.me.settings;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.provider.manager.facebook.FacebookAuthInteractor;
import com.zalviren.carbon.provider.manager.facebook.FacebookAuthInteractorImpl;
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractor;
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractorImpl;
import com.zalviren.carbon.provider.manager.linkedin.LinkedInAuthInteractor;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.user.UserInteractor;
import com.facebook.internal.CallbackManagerImpl;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.manager.FrameReviewManager;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.Arrays;
import java.util.Objects;

public class SettingsPresenterImpl extends BaseToolbarFragmentPresenterImpl<SettingsView> implements SettingsPresenter {

  private final SessionManager sessionManager;
  private final UserInteractor userInteractor;
  private final LinkedInAuthInteractor linkedInAuthInteractor;
  private final EventInteractor eventInteractor;
  private final CarbonTelemetryListener telemetry;
  /**
   * Not final because both auth interactors are created in attachView rather than the constructor,
   * since the Firebase one needs the view's activity.
   */
  private FacebookAuthInteractor facebookAuthInteractor;
  private FirebaseAuthInteractor firebaseAuthInteractor;
  /**
   * Holds the pending Google re-authentication from checkDelete until onActivityResult completes
   * it with the signed-in email or an error.
   */
  private SingleEmitter<String> googleSignInEmitter;
  private final CarbonReviewManager reviewManager;

  public SettingsPresenterImpl(SessionManager sessionManager, UserInteractor userInteractor,
                               LinkedInAuthInteractor linkedInAuthInteractor,
                               EventInteractor eventInteractor, CarbonReviewManager reviewManager,
                               CarbonTelemetryListener telemetry) {
    this.sessionManager = sessionManager;
    this.userInteractor = userInteractor;
    this.linkedInAuthInteractor = linkedInAuthInteractor;
    this.eventInteractor = eventInteractor;
    this.reviewManager = reviewManager;
    this.telemetry = telemetry;
  }

  /**
   * Deletes the server user by the session user's id, then records telemetry, then clears the
   * session. concatWith subscribes to each step only after the previous one completes.
   * onErrorComplete turns a telemetry failure into completion, so the session is still cleared. A
   * failure of the delete itself stops the chain before the session is touched.
   */
  private synchronized void deleteAccount() {
    Logger.d(TAG, "deleteAccount() called");
    addDisposable(userInteractor.deleteUser(sessionManager.getUser().getId())
            .concatWith(telemetry.trackUserDelete().onErrorComplete())
            .concatWith(executeClearSession())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
              @Override
              public void onComplete() {
                super.onComplete();
                // This runs on the main thread because of the observeOn above. An exception from
                // goToSplash is logged rather than thrown out of onComplete.
                try {
                  SettingsPresenterImpl.this.view.goToSplash();
                } catch (Exception e) {
                  Logger.e(TAG, "deleteAccount: onComplete: ", e);
                }
              }
            }));
  }

  /**
   * Both logout and deleteAccount end with this task. It reads firebaseAuthInteractor when the
   * chain is built, so it depends on attachView having run.
   */
  private Completable executeClearSession() {
    return SessionManager.clearSessionTask(firebaseAuthInteractor, eventBusManager,
            reviewManager, sessionManager, telemetry);
  }

  /**
   * Must run after setUpGoogleClient, because the Facebook interactor is built around whatever
   * Firebase interactor exists at that moment.
   */
  private void setUpFacebookClient() {
    facebookAuthInteractor = new FacebookAuthInteractorImpl(firebaseAuthInteractor);
  }

  /**
   * Uses view, so super.attachView must already have stored it.
   */
  private void setUpGoogleClient() {
    firebaseAuthInteractor = new FirebaseAuthInteractorImpl(view.getBaseActivity());
  }

  @Override
  public synchronized void checkDelete() {
    User user = sessionManager.getUser();
    // Without a session user there is nothing to re-authenticate, so the method falls back to a
    // plain logout.
    if (user == null) {
      logout();
      return;
    }
    String email = user.getEmail();
    // The auth-state listener update event is sent with false before re-authentication. Only the
    // error path below sends true again, while success continues into deleteAccount.
    addDisposable(SessionManager.fireUpdateFirebaseAuthStateListenerEvent(eventBusManager, false)
            .andThen(firebaseAuthInteractor.fetchSignInMethodsForEmail(email))
            .flatMap(providers -> {
              Logger.d(TAG, "providers: " + Arrays.toString(providers.toArray()));
              // Branches are tested in order, so the first match wins: a list holding facebook.com
              // and password takes this password branch. Any list with none of the three ids,
              // including an empty one, goes to LinkedIn.
              if (providers.contains(EmailAuthProvider.PROVIDER_ID)) {
                // Signs in with the typed password and maps the result back to the current email,
                // so on this path the later email check passes whenever sign-in succeeds.
                return view.getPasswordFromUser()
                        .flatMap(password -> firebaseAuthInteractor.signInFirebase(email, password))
                        .map(accessToken -> email);
              } else if (providers.contains(FacebookAuthProvider.PROVIDER_ID)) {
                // Logging out first forces a fresh Facebook login. A Firebase user without an
                // email makes requireNonNull throw a NullPointerException, which onError reports
                // with the correct-email message.
                return facebookAuthInteractor.logout()
                        .andThen(facebookAuthInteractor.login(view.getSelf()))
                        .flatMap(firebaseUser -> Single.just(Objects.requireNonNull(firebaseUser.getEmail())));
              } else if (providers.contains(GoogleAuthProvider.PROVIDER_ID)) {
                // The Single stays pending after the sign-in intent is launched and completes only
                // when onActivityResult calls the stored emitter.
                return firebaseAuthInteractor.signOutFromGooglePlus()
                        .andThen(Single.create(new SingleOnSubscribe<String>() {
                          @Override
                          public void subscribe(SingleEmitter<String> singleEmitter) throws Exception {
                            // Completed from onActivityResult once the Google sign-in returns
                            googleSignInEmitter = singleEmitter;
                            view.signInGooglePlus(firebaseAuthInteractor.getGoogleSignInClient().getSignInIntent());
                          }
                        }));
              } else {
                view.onContentState();
                // Exchanges the LinkedIn uid, email and access token for a server custom token,
                // signs Firebase in with it and yields the LinkedIn email for the match check.
                return linkedInAuthInteractor.logout().andThen(linkedInAuthInteractor.login())
                        .flatMap(linkedInUser -> {
                          String linkedInUserEmail = linkedInUser.getEmail();
                          return userInteractor.loginWithCustom(linkedInUser.getUid(),
                                          linkedInUserEmail, "linkedin",
                                          linkedInAuthInteractor.getCurrentAccessToken())
                                  .flatMap(customToken -> firebaseAuthInteractor.signInWithCustomToken(customToken))
                                  .flatMap(accessToken -> Single.just(linkedInUserEmail));
                        });
              }
            })
            // The re-authenticated account has to match the email of the current user
            .flatMapCompletable(loggedInEmail -> Completable.create(emitter -> {
              Logger.d(TAG, "loggedInEmail: " + loggedInEmail);
              view.onLoadMoreState();
              // If the re-authenticated account has another email, a NullPointerException is
              // emitted and removeAccount is skipped. onError then shows the correct-email message
              // formatted with the current user's email.
              if (email.equals(loggedInEmail)) {
                emitter.onComplete();
              } else {
                emitter.onError(new NullPointerException());
              }
            }))
            .andThen(firebaseAuthInteractor.removeAccount())
            .onErrorResumeNext(throwable -> {
              return SessionManager.fireUpdateFirebaseAuthStateListenerEvent(eventBusManager, true)
                      .andThen(Completable.error(throwable));
            })
            .subscribeWith(new WorkerDisposableCompletableObserver(view, true, false) {
              @Override
              public void onComplete() {
                super.onComplete();
                // The server-side deletion and session clearing start only after the Firebase
                // account has been removed.
                deleteAccount();
              }

              @Override
              public void onError(Throwable e) {
                super.onError(e);
                String errorMessage;
                // OnPurposeException messages are shown as they are, and invalid credentials use
                // Firebase's localized message. Email mismatches and Google ApiException get the
                // correct-email text, and anything else gets a generic retry message.
                if (e instanceof OnPurposeException) errorMessage = e.getMessage();
                else if (e instanceof FirebaseAuthInvalidCredentialsException)
                  errorMessage = e.getLocalizedMessage();
                else if (e instanceof NullPointerException || e instanceof ApiException)
                  errorMessage = ResourceHelper.getFormattedString(R.string.settings_delete_account_correct_email_error, email);
                else errorMessage = ResourceHelper.getString(R.string.please_try_again);
                SettingsPresenterImpl.this.view.showSnackbarError(errorMessage);
              }
            }));
  }

  @Override
  public void logout() {
    Logger.d(TAG, "logout() called");
    addDisposable(userInteractor.logout()
            .andThen(telemetry.trackLogout().onErrorComplete())
            .andThen(executeClearSession())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
              @Override
              public void onComplete() {
                super.onComplete();
                try {
                  SettingsPresenterImpl.this.view.goToSplash();
                } catch (Exception e) {
                  Logger.e(TAG, "logout: onComplete: ", e);
                }
              }
            }));
  }

  @Override
  public void onActivityResult(int requestCode, final int resultCode, Intent data) {
    // 9001: Google sign-in request code
    if (requestCode == 9001) {
      // Forwards the Firebase sign-in result to googleSignInEmitter unless its subscriber is
      // already disposed, which resumes the Google branch of checkDelete.
      addDisposable(firebaseAuthInteractor.signInFirebaseWithData(data)
              .subscribeWith(new WorkerDisposableSingleObserver<FirebaseUser>(view, false, false) {
                @Override
                public void onError(Throwable e) {
                  super.onError(e);
                  if (!googleSignInEmitter.isDisposed()) googleSignInEmitter.onError(e);
                }

                @Override
                public void onSuccess(@NonNull FirebaseUser firebaseUser) {
                  super.onSuccess(firebaseUser);
                  if (!googleSignInEmitter.isDisposed())
                    googleSignInEmitter.onSuccess(Objects.requireNonNull(firebaseUser.getEmail()));
                }
              }));
    } else if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
      // Facebook's login request code is handed to the Facebook callback manager so its pending
      // login can finish. Other request codes are ignored.
      facebookAuthInteractor.getCallbackManager().onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void sendAppReview(final boolean positiveResponse, String appReviewMessageOpt) {
    // The review is sent with the current time and the source tag rate-us. The Play Store opens
    // only after a positive answer is sent successfully, so a failed send or a negative answer
    // opens nothing.
    long time = DateHelper.getCurrentTime();
    addDisposable(eventInteractor.sendAppReview(positiveResponse, appReviewMessageOpt,
            "rate-us", time)
            .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
              @Override
              public void onComplete() {
                super.onComplete();
                if (positiveResponse) {
                  FrameReviewManager.openGooglePlayStore();
                }
              }
            }));
  }

  @Override
  public void attachView(SettingsView view, CompositeDisposable compositeDisposable) {
    // super.attachView runs first because setUpGoogleClient reads view, and the Google client must
    // exist before the Facebook client that wraps it.
    super.attachView(view, compositeDisposable);

    setUpGoogleClient();
    setUpFacebookClient();
  }

}
