package com.zalviren.carbon.provider.manager.session;

import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.event.ClearSessionEvent;
import com.zalviren.carbon.model.event.UpdateFirebaseAuthStateListenerEvent;
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.drarerex.frame.provider.event.EventBusManager;
import com.drarerex.frame.view.base.BaseView;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * The signed-in session: the backend token and the user. The injected instance holds it in
 * memory; loadSession stores a copy in Realm, from which the next start restores it.
 */
public class SessionManager extends RealmObject {

    // One stored session row: each save replaces it.
    @PrimaryKey
    private long id;
    private String token;
    private User user;

    @Ignore
    private RealmInteractor realmInteractor;

    private static SessionManager instance;

    /**
     * For Realm only.
     */
    public SessionManager() {
    }

    public SessionManager(RealmInteractor realmInteractor) {
        this.realmInteractor = realmInteractor;
        instance = this;
    }

    @Nullable
    public static SessionManager getInstance() {
        return instance;
    }

    @Nullable
    public static User getCurrentUser() {
        SessionManager sessionManager = instance;
        return sessionManager != null ? sessionManager.getUser() : null;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Fails when no user is in the session.
     */
    public Single<User> getUserAsync() {
        return Single.fromCallable(this::getUser);
    }

    public Single<User> setUserAsync(User user) {
        return Single.fromCallable(() -> {
            setUser(user);
            return user;
        });
    }

    /**
     * Stores the token and the user as they are now.
     */
    public Completable loadSession() {
        return realmInteractor.loadSession(this);
    }

    private void clear() {
        token = null;
        user = null;
    }

    public static Completable clearSessionTask(FirebaseAuthInteractor firebaseAuthInteractor, EventBusManager eventBusManager,
                                               CarbonReviewManager reviewManager, SessionManager sessionManager,
                                               CarbonTelemetryListener telemetry) {
        return firebaseAuthInteractor.signOutFromFirebase()
                .andThen(clearSessionTask(eventBusManager, reviewManager, sessionManager, telemetry));
    }

    /**
     * Resets the analytics identity, tells the listeners, forgets the token and the user, drops
     * a pending review and deletes every stored object. The log out itself is tracked where the
     * user logs out, once, not on every path that clears the session.
     */
    public static Completable clearSessionTask(EventBusManager eventBusManager, CarbonReviewManager reviewManager,
                                               SessionManager sessionManager, CarbonTelemetryListener telemetry) {
        return telemetry.unIdentify().onErrorComplete()
                .andThen(Completable.fromAction(() -> {
                    eventBusManager.post(new ClearSessionEvent());
                    sessionManager.clear();
                    reviewManager.setWillNotSent();
                }))
                .andThen(sessionManager.realmInteractor.deleteAll());
    }

    /**
     * Completes once the user has closed the dialog.
     */
    public static Completable showSessionNotValidDialog(BaseView view) {
        return Completable.create(emitter -> view.showInfoDialog(R.string.error, R.string.session_not_valid_message,
                        which -> emitter.onComplete()))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    public static Completable fireUpdateFirebaseAuthStateListenerEvent(EventBusManager eventBusManager, boolean isEnabled) {
        return Completable.fromAction(() -> eventBusManager.post(new UpdateFirebaseAuthStateListenerEvent(isEnabled)));
    }
}
