/*
 * Supplies the concrete implementations behind the app's interfaces, mostly as @ApplicationScope
 * singletons so that interactors, managers and presenters share one instance of each dependency.
 * Dependencies chain through the graph: RealmInteractor feeds SessionManager, which with the
 * network Single and telemetry feeds UserInteractor, and that in turn feeds FirestoreInteractor;
 * MeetingInteractor feeds ConnectionInteractor, and one RealTimeManager is shared by the event,
 * meeting and connection interactors. Network-backed interactors do not get CarbonNetworkManager
 * itself but a Single derived from it that yields one service. The session is restored from Realm
 * at the moment the SessionManager is first provided.
 */
package com.zalviren.carbon.dagger.core;

import android.content.Context;

import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.scope.ApplicationScope;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.provider.manager.dialog.CarbonDialogManager;
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractor;
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractorImpl;
import com.zalviren.carbon.provider.manager.firebase.storage.FirebaseStorageInteractor;
import com.zalviren.carbon.provider.manager.firebase.storage.FirebaseStorageInteractorImpl;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractorImpl;
import com.zalviren.carbon.provider.manager.firestore.crypto.CryptoInteractor;
import com.zalviren.carbon.provider.manager.firestore.crypto.CryptoInteractorImpl;
import com.zalviren.carbon.provider.manager.linkedin.LinkedInAuthInteractor;
import com.zalviren.carbon.provider.manager.linkedinv2.LinkedInAuth2InteractorImpl;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.segment.SegmentManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.sso.SingleSignOnInteractor;
import com.zalviren.carbon.provider.manager.sso.SingleSignOnInteractorImpl;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.CarbonNetworkManager;
import com.zalviren.carbon.provider.network.interactor.attendeeholder.AttendeeHolderInteractor;
import com.zalviren.carbon.provider.network.interactor.attendeeholder.AttendeeHolderInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.user.UserInteractor;
import com.zalviren.carbon.provider.network.interactor.user.UserInteractorImpl;
import com.zalviren.carbon.view.splash.SplashActivityPresenter;
import com.zalviren.carbon.view.splash.SplashActivityPresenterImpl;
import com.zalviren.carbon.view.welcome.WelcomePresenter;
import com.zalviren.carbon.view.welcome.WelcomePresenterImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.manager.DialogManager;
import com.drarerex.frame.provider.manager.FrameActivityManager;
import com.drarerex.frame.provider.manager.OpenUriProvider;

import dagger.Provides;

import io.reactivex.Single;
import io.realm.Realm;

import javax.inject.Inject;

@dagger.Module
public class AppModule {

    /**
     * getClass() resolves at runtime, so a subclass of this module logs under its own class name.
     */
    protected final String TAG = getClass().getSimpleName();

    @Provides
    @Inject
    @ApplicationScope
    FrameActivityManager provideActivityManager() {
        return new FrameActivityManager();
    }


    /**
     * Unscoped, so every injection gets a new presenter, while the scoped interactors and managers
     * passed in stay shared.
     */
    @Provides
    SplashActivityPresenter provideSplashScreenPresenter(
            SessionManager sessionManager, UserInteractor userInteractor,
            EventInteractor eventInteractor, ConnectionInteractor connectionInteractor,
            CryptoInteractor cryptoInteractor, CarbonReviewManager reviewManager,
            CarbonTelemetryListener telemetryListener, FirebaseAuthInteractor firebaseAuthInteractor) {

        return new SplashActivityPresenterImpl(sessionManager,
                userInteractor, eventInteractor, connectionInteractor,
                cryptoInteractor, reviewManager, telemetryListener,
                firebaseAuthInteractor);
    }

    @Provides
    WelcomePresenter provideWelcomePresenter(
            SessionManager sessionManager, UserInteractor userInteractor,
            LinkedInAuthInteractor linkedInAuthInteractor, SingleSignOnInteractor singleSignOnInteractor,
            CarbonTelemetryListener telemetryListener) {

        return new WelcomePresenterImpl(sessionManager, userInteractor,
                linkedInAuthInteractor, singleSignOnInteractor, telemetryListener);
    }

    @Provides
    @Inject
    @ApplicationScope
    CryptoInteractor provideCryptoInteractor() {
        return new CryptoInteractorImpl();
    }

    @Provides
    @Inject
    @ApplicationScope
    LinkedInAuthInteractor provideLinkedInAuthInteractor() {
        // The LinkedIn binding is satisfied by the implementation from the linkedinv2 package.
        return new LinkedInAuth2InteractorImpl();
    }

    @Provides
    @Inject
    @ApplicationScope
    SingleSignOnInteractor provideSingleSignOnInteractor() {
        return new SingleSignOnInteractorImpl();
    }

    /**
     * Every network interactor below derives its service Single from this one instance, which is
     * whatever CarbonApp returns; being protected, a subclass module can override it.
     */
    @Provides
    @Inject
    @ApplicationScope
    protected Single<CarbonNetworkManager> provideNetworkManager(CarbonApp application) {
        return application.getNetworkManager();
    }

    @Provides
    @Inject
    @ApplicationScope
    RealmInteractor provideRealmInteractor(Context context) {
        return new RealmInteractorImpl(context);
    }

    @Provides
    @Inject
    @ApplicationScope
    SessionManager provideSessionManager(RealmInteractor realmInteractor) {
        // The manager starts empty and is then filled from the most recent session stored in
        // Realm, if there is one.
        SessionManager sessionManager = new SessionManager(realmInteractor);
        // try-with-resources closes the Realm instance after the restore, so the stored user is
        // copied while the instance is still open.
        try (Realm realm = Realm.getDefaultInstance()) {
            SessionManager lastObject = RealmInteractorImpl.getLastObject(realm, SessionManager.class);
            // With no stored session, such as on first launch, the empty manager is returned
            // unchanged.
            if (lastObject != null) {
                // The token is restored even when the stored session has no user.
                sessionManager.setToken(lastObject.getToken());

                User user = lastObject.getUser();
                if (user != null) {
                    sessionManager.setUser(RealmInteractorImpl.copyObjectProperties(realm, user));
                }
            }
        } catch (Exception e) {
            // Failures are only logged and the manager is still returned with whatever was
            // restored before the error, for example a token set but no user, so provisioning
            // never throws here.
            Logger.e(TAG, "provideSessionManager: ", e);
        }
        return sessionManager;
    }

    @Provides
    @Inject
    @ApplicationScope
    Gson provideGson() {
        // Lenient mode lets this shared Gson accept JSON that strict parsing would reject.
        return new GsonBuilder()
                .setLenient()
                .create();
    }

    @Provides
    @ApplicationScope
    OpenUriProvider provideInAppBrowser(Context context) {
        return new OpenUriProvider(context);
    }

    @Provides
    @Inject
    @ApplicationScope
    UserInteractor provideUserInteractor(
            SessionManager sessionManager, RealmInteractor realmInteractor,
            Single<CarbonNetworkManager> networkManagerSingle, CarbonTelemetryListener telemetryListener) {

        // The flatMap only picks the user service off the manager, so the service is read when the
        // Single is subscribed and the manager emits, not while the graph is built.
        return new UserInteractorImpl(sessionManager, realmInteractor,
                networkManagerSingle.flatMap(networkManager -> Single.just(networkManager.getUserService())),
                telemetryListener);
    }

    @Provides
    @Inject
    @ApplicationScope
    EventInteractor provideEventInteractor(
            SessionManager sessionManager, RealmInteractor realmInteractor,
            Single<CarbonNetworkManager> networkManagerSingle,
            RealTimeManager realTimeManager,
            CarbonReviewManager reviewManager,
            CarbonTelemetryListener telemetryListener,
            AttendeeHolderInteractor attendeeHolderInteractor) {

        // Two separate Singles are built from the same manager Single, one for the event service
        // and one for the announcement GraphQL service; their positions in the constructor call
        // must stay as they are.
        return new EventInteractorImpl(sessionManager, realmInteractor,
                networkManagerSingle.flatMap(networkManager -> Single.just(networkManager.getEventService())),
                realTimeManager, reviewManager, telemetryListener, attendeeHolderInteractor,
                networkManagerSingle.flatMap(networkManager -> Single.just(networkManager.getAnnouncementGraphQlService())));
    }

    @Provides
    @Inject
    @ApplicationScope
    MeetingInteractor provideMeetingInteractor(
            Single<CarbonNetworkManager> networkManagerSingle,
            RealTimeManager realTimeManager) {

        // Gets the same scoped RealTimeManager that the event and connection interactors receive.
        return new MeetingInteractorImpl(
                networkManagerSingle.flatMap(networkManager -> Single.just(networkManager.getMeetingService())),
                realTimeManager);
    }

    @Provides
    @Inject
    @ApplicationScope
    AttendeeHolderInteractor provideAttendeeHolderInteractor() {
        return new AttendeeHolderInteractorImpl();
    }

    @Provides
    @Inject
    @ApplicationScope
    ConnectionInteractor provideConnectionInteractor(Single<CarbonNetworkManager> networkManagerSingle,
                                                          MeetingInteractor meetingInteractor,
                                                          RealTimeManager realTimeManager) {

        // Receives the scoped MeetingInteractor and RealTimeManager, so connection work shares
        // their state with the other interactors rather than holding copies.
        return new ConnectionInteractorImpl(networkManagerSingle.flatMap(networkManager ->
                Single.just(networkManager.getConnectionService()))
                , meetingInteractor, realTimeManager);
    }

    @Provides
    @Inject
    @ApplicationScope
    RealTimeManager provideRealTimeManager() {
        return new RealTimeManager();
    }

    @Provides
    @Inject
    @ApplicationScope
    CarbonReviewManager provideCarbonReviewManager() {
        // The scope caches whatever getInstance returns, so the graph and any direct getInstance
        // callers may share the same object.
        return CarbonReviewManager.getInstance();
    }

    @Provides
    @Inject
    @ApplicationScope
    CarbonTelemetryListener provideCarbonTelemetryListener() {
        // Telemetry is implemented by SegmentManager, and this single instance is shared by the
        // interactors and presenters that report events.
        return new SegmentManager();
    }

    @Provides
    @ApplicationScope
    DialogManager provideDialogManager(FrameActivityManager activityManager, CarbonReviewManager reviewManager) {
        // Gets the same scoped FrameActivityManager and review manager that the component exposes
        // to others.
        return new CarbonDialogManager(activityManager, reviewManager);
    }

    @Provides
    @Inject
    @ApplicationScope
    FirebaseAuthInteractor provideFirebaseAuthInteractor(Context context) {
        return new FirebaseAuthInteractorImpl(context);
    }

    @Provides
    @Inject
    @ApplicationScope
    FirebaseStorageInteractor provideFirebaseStorageInteractor() {
        return new FirebaseStorageInteractorImpl();
    }

    @Provides
    @Inject
    @ApplicationScope
    FirestoreInteractor provideFirestoreInteractor(
            Single<CarbonNetworkManager> networkManagerSingle,
            UserInteractor userInteractor,
            CryptoInteractor cryptoInteractor
            ) {
        // Depends on the scoped UserInteractor and CryptoInteractor, so building it also builds
        // the session and Realm chain behind UserInteractor.
        return new FirestoreInteractorImpl(
                networkManagerSingle.flatMap(networkManager -> Single.just(networkManager.getFirestoreService())),
                userInteractor,
                cryptoInteractor);
    }

}
