/*
 * Runs the splash start-up check each time a view attaches, as one reactive chain. The chain
 * identifies an anonymous telemetry user and checks the app version. It then either shows the
 * update dialog or restores the saved session, refreshes the Firebase access token, initialises
 * the crypto client, and loads events, the current user and connection lists. Success sends the
 * view to home and any remaining error sends it to welcome. Session failures clear the stored
 * session before the error travels on. Server errors, and at the outer step offline errors too,
 * become success, so the user still reaches home.
 */
package com.zalviren.carbon.view.splash;

import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent;
import com.zalviren.carbon.provider.helper.CarbonAppInfoHelper;
import com.zalviren.carbon.provider.manager.error.InternalServerErrorManager;
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractor;
import com.zalviren.carbon.provider.manager.firestore.crypto.CryptoInteractor;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.user.UserInteractor;
import com.bugsnag.android.Bugsnag;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.manager.OfflineErrorManager;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.activity.BaseActivityPresenterImpl;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;

import java.util.List;

public class SplashActivityPresenterImpl extends BaseActivityPresenterImpl<SplashActivityView>
        implements SplashActivityPresenter {
    // Connection interactor.
    private final ConnectionInteractor connectionInteractor;
    // Review manager.
    private final CarbonReviewManager carbonReviewManager;
    // Session manager.
    private final SessionManager sessionManager;
    // Telemetry listener.
    private final CarbonTelemetryListener telemetry;
    // Crypto interactor
    private final CryptoInteractor cryptoInteractor;
    // Firebase auth manager.
    private final FirebaseAuthInteractor firebaseAuthInteractor;
    // Event interactor.
    private final EventInteractor eventInteractor;
    // User interactor.
    private final UserInteractor userInteractor;

    public SplashActivityPresenterImpl(SessionManager sessionManager,
                                       UserInteractor userInteractor,
                                       EventInteractor eventInteractor,
                                       ConnectionInteractor connectionInteractor,
                                       CryptoInteractor cryptoInteractor,
                                       CarbonReviewManager carbonReviewManager,
                                       CarbonTelemetryListener telemetry,
                                       FirebaseAuthInteractor firebaseAuthInteractor) {
        super();
        this.carbonReviewManager = carbonReviewManager;
        this.telemetry = telemetry;
        this.connectionInteractor = connectionInteractor;
        this.firebaseAuthInteractor = firebaseAuthInteractor;
        this.eventInteractor = eventInteractor;
        this.sessionManager = sessionManager;
        this.cryptoInteractor = cryptoInteractor;
        this.userInteractor = userInteractor;
    }

    /**************************************** Flow *************************************************/
    /**
     * Executing the check flow.
     */
    private void executeCheck() {
        // Each andThen step starts only after the one before it completes. Any error skips the
        // remaining steps and goes straight to onErrorResumeNext below.
        addDisposable(telemetry.identifyAnonymousUserAsync()
                .andThen(eventInteractor.checkAppVersion())
                .flatMapCompletable(storeUrl -> {
                    Logger.debug(TAG, "executeCheck: checkAppVersion: storeUrl: " + storeUrl);

                    // When TextUtilsFrame.isNotEmpty accepts the store URL, the update dialog's Completable
                    // takes the place of checkGoingIntro. On that path the saved session is not
                    // checked.
                    if (TextUtilsFrame.isNotEmpty(storeUrl)) {
                        // If the dialog's Completable completes, the chain still goes on to the
                        // Firebase step; if it fails, the failure goes to the error handler below.
                        return view.showUpdateAppDialog(storeUrl);
                    } else {
                        return checkGoingIntro();
                    }
                })
                .andThen(checkFirebaseLoggedIn())
                .andThen(cryptoInteractor.initClient(CarbonApp.getInstance()))
                .andThen(getLastDataFromBackend())
                .onErrorResumeNext((Function<Throwable, SingleSource<Boolean>>) throwable -> {
                    Logger.e(TAG, "executeCheck: apply: ", throwable);

                    // Server errors and throwables matched by OfflineErrorManager.isOfflineError take the
                    // Single.just(true) branch. Any other throwable is passed on through Single.error.
                    if (InternalServerErrorManager.checkIfServerError(throwable)
                            || OfflineErrorManager.isOfflineError(throwable)) {
                        // For example, an offline error from checkAppVersion lands here, the
                        // observer's onSuccess runs, and the view goes to home.
                        return Single.just(true);
                    }

                    return Single.error(throwable);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<Boolean>(view, true, false) {
                    @Override
                    public void onError(Throwable throwable) {
                        super.onError(throwable);
                        Logger.e(TAG, "onError: ", throwable);
                        // This is reached, for example, by the "There is no user" RuntimeException
                        // from checkGoingIntro, unless the server or offline checks above match
                        // it.
                        SplashActivityPresenterImpl.this.view.goToWelcome();
                    }

                    @Override
                    public void onSuccess(Boolean result) {
                        super.onSuccess(result);
                        Logger.debug(TAG, "onSuccess() executeCheck called with: result = [" + result + "]");
                        SplashActivityPresenterImpl.this.view.goToHome();
                    }
                }));
    }

    /**
     * Going to action according to user status.
     */
    private Completable checkGoingIntro() {
        Logger.debug(TAG, "checkGoingIntro() called");

        // Emits the stored user only when sessionManager exists, its token passes TextUtilsFrame.isNotEmpty
        // and getUser() is non-null. Otherwise it fails with "There is no user".
        return Single.<User>create(emitter -> {
            if (sessionManager != null && TextUtilsFrame.isNotEmpty(sessionManager.getToken())) {
                User myself = sessionManager.getUser();

                if (myself != null) {
                    // The stored user's id, email and full name are attached to Bugsnag so that
                    // later error reports carry them.
                    Bugsnag.setUser(String.valueOf(myself.getId()),
                            myself.getEmail(),
                            myself.getFullName());

                    emitter.onSuccess(myself);
                    return;
                }
            }

            emitter.onError(new RuntimeException("There is no user"));
        }).onErrorResumeNext(e -> {
            Logger.e(TAG, "checkGoingIntro: apply: ", e);
            return clearSessionTask()
                    .andThen(Single.error(e));
        }).flatMapCompletable(user -> telemetry.identifyAsync(user))
                .andThen(CarbonAppInfoHelper.updateNotificationFcmToken());
    }

    /**
     * Making sure firebase user is logged in.
     */
    private Completable checkFirebaseLoggedIn() {
        // If the token refresh fails, the session is cleared, the invalid-session dialog is shown,
        // and only after that Completable completes is an OnPurposeException with the
        // session_not_valid message raised.
        return firebaseAuthInteractor.updateAccessToken(false)
                .onErrorResumeNext(throwable -> {
                            Logger.e(TAG, "checkFirebaseLoggedIn: apply: ", throwable);
                            return clearSessionTask()
                                    .andThen(SessionManager.showSessionNotValidDialog(view))
                                    .andThen(Completable.error(new OnPurposeException(ResourceHelper.getString(R.string.session_not_valid_message))));
                        }
                );
    }

    /**
     * Get data update.
     */
    private Single<Boolean> getLastDataFromBackend() {
        // getMyEvents runs first. getEvents and getMyself are then zipped, and after them the
        // three connection lists. The fetched values are only logged, and each zip yields true. A
        // failure in any source fails its zip.
        return eventInteractor.getMyEvents()
                .flatMap(events -> {
                    Logger.debug(TAG, "getLastDataFromBackend: getMyEvents: " + events);
                    return Single.zip(
                            eventInteractor.getEvents(),
                            userInteractor.getMyself(),
                            (list, user) -> {
                                Logger.debug(TAG, "getLastDataFromBackend() called eventList: " + list);
                                Logger.debug(TAG, "getLastDataFromBackend() called myself: " + user);
                                return true;
                            }
                    );
                })
                .flatMap(aBoolean -> Single.zip(
                        connectionInteractor.getWholeAcceptedConnectionList(false),
                        connectionInteractor.getWholeIncomingConnectionList(false),
                        connectionInteractor.getWholeOutgoingConnectionList(false),
                        (connectionList, incomingConnectionList, outgoingConnectionList) -> {
                            Logger.debug(TAG, "getLastDataFromBackend() called connectionList: " + connectionList);
                            Logger.debug(TAG, "getLastDataFromBackend() called incomingConnectionList: " + incomingConnectionList);
                            Logger.debug(TAG, "getLastDataFromBackend() called outgoingConnectionList: " + outgoingConnectionList);
                            return true;
                        }
                ))
                .onErrorResumeNext((Function<Throwable, SingleSource<Boolean>>) throwable -> {
                    Logger.e(TAG, "getLastDataFromBackend: apply: ", throwable);

                    // Only server errors are mapped to true here. Any other error, including an
                    // offline one, is passed on to executeCheck's handler, which also lets offline
                    // errors through as success.
                    if (InternalServerErrorManager.checkIfServerError(throwable)) {
                        return Single.just(true);
                    }

                    return Single.error(throwable);
                });
    }

    /**
     * Cleaning session.
     */
    private Completable clearSessionTask() {
        // checkGoingIntro and checkFirebaseLoggedIn both call this. It passes the inherited
        // eventBusManager along with the held managers to the static helper.
        return SessionManager.clearSessionTask(
                eventBusManager,
                carbonReviewManager,
                sessionManager,
                telemetry
        );
    }

    /**************************************** Base *************************************************/
    @Override
    public void attachView(SplashActivityView view, CompositeDisposable compositeDisposable) {
        // super.attachView runs first, so view and the disposable container are set before
        // executeCheck uses view and addDisposable.
        super.attachView(view, compositeDisposable);

        // RemoveChangeListenerEvent is posted before the check starts.
        eventBusManager.post(new RemoveChangeListenerEvent());

        executeCheck();
    }
}
