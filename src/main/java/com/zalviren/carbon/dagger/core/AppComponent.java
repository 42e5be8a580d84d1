/*
 * Declares the application-wide Dagger component that builds its object graph from AppModule and
 * ContextModule. It injects the app object and the splash and welcome screens, and exposes
 * selected bindings as provision methods so other code holding this component can get the same
 * instances. Because the component carries @ApplicationScope, each scoped binding is created once
 * per component instance and shared by every consumer, while unscoped bindings such as the
 * presenters are rebuilt on each request.
 */
package com.zalviren.carbon.dagger.core;

import android.content.Context;

import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.dagger.scope.ApplicationScope;
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractor;
import com.zalviren.carbon.provider.manager.firebase.storage.FirebaseStorageInteractor;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.firestore.crypto.CryptoInteractor;
import com.zalviren.carbon.provider.manager.linkedin.LinkedInAuthInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.sso.SingleSignOnInteractor;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.CarbonNetworkManager;
import com.zalviren.carbon.provider.network.interactor.attendeeholder.AttendeeHolderInteractor;
import com.zalviren.carbon.provider.network.interactor.user.UserInteractor;
import com.zalviren.carbon.view.splash.SplashScreenActivity;
import com.zalviren.carbon.view.welcome.WelcomeActivity;
import com.google.gson.Gson;
import com.drarerex.frame.provider.manager.DialogManager;
import com.drarerex.frame.provider.manager.FrameActivityManager;
import com.drarerex.frame.provider.manager.OpenUriProvider;

import dagger.Component;

import io.reactivex.Single;

@Component(modules = {AppModule.class, ContextModule.class})
@ApplicationScope
public interface AppComponent {

    // Each inject method fills the @Inject members of the exact type named, so a subclass passed
    // in gets only the fields this type declares.
    void inject(CarbonApp carbonApp);

    void inject(SplashScreenActivity splashScreenActivity);

    void inject(WelcomeActivity welcomeActivity);


    //provided for others
    FrameActivityManager frameActivityManager();

    CryptoInteractor cryptoInteractor();

    RealmInteractor realmInteractor();

    SessionManager sessionManager();

    Gson gson();

    CarbonApp carbonApp();

    Context context();

    LinkedInAuthInteractor linkedInAuthInteractor();

    SingleSignOnInteractor singleSignOnInteractor();

    // The network manager is handed out as a Single taken from CarbonApp, so callers subscribe to
    // get it rather than receiving it directly.
    Single<CarbonNetworkManager> carbonNetworkManagerSingle();

    // Backed by AppModule's provideInAppBrowser, which builds an OpenUriProvider from the Context.
    OpenUriProvider inAppBrowserProvider();

    DialogManager dialogManager();

    CarbonTelemetryListener carbonTelemetryListener();

    CarbonReviewManager carbonReviewManager();

    FirebaseAuthInteractor firebaseAuthInteractor();

    FirebaseStorageInteractor firebaseStorageInteractor();

    FirestoreInteractor firestoreInteractor();

    AttendeeHolderInteractor attendeeHolderInteractor();

    UserInteractor userInteractor();


}
