/*
 * Application base that builds a Dagger component, injects its managers into its own fields and
 * returns them from the FrameApp init hooks. initDagger fills those fields. The other init hooks
 * and onCreate read them, so they depend on injection having run first. On create it opens a Realm
 * that stays open until onTerminate, sets up a notification channel and telemetry, records a first
 * launch and enables the reminder receiver. The network manager Single is cached in a field. It is
 * rebuilt for a new base URL and, on subscription, reloads the session when the stored token
 * differs from the current one.
 */
package com.zalviren.carbon.core;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.zalviren.carbon.R;
import com.zalviren.carbon.dagger.core.AppComponent;
import com.zalviren.carbon.dagger.core.AppModule;
import com.zalviren.carbon.dagger.core.ContextModule;
import com.zalviren.carbon.dagger.core.DaggerAppComponent;
import com.zalviren.carbon.provider.helper.CarbonAppInfoHelper;
import com.zalviren.carbon.provider.helper.NotificationHelper;
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.CarbonNetworkManager;
import com.zalviren.carbon.provider.service.reminder.ReminderReceiver;
import com.zalviren.carbon.provider.widget.AppLifecycleHandler;
import com.google.gson.Gson;
import com.drarerex.frame.core.FrameApp;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.manager.DialogManager;
import com.drarerex.frame.provider.manager.FrameActivityManager;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.manager.telemetry.FrameTelemetryListener;
import com.drarerex.frame.provider.utils.TextUtilsFrame;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.realm.Realm;

import javax.inject.Inject;

public abstract class CarbonApp extends FrameApp<CarbonNetworkManager> {
    private AppComponent appComponent;
    @Inject
    protected CarbonReviewManager carbonReviewManager;
    @Inject
    protected Context context;
    @Inject
    protected DialogManager dialogManager;
    @Inject
    protected FirebaseAuthInteractor firebaseAuthInteractor;
    @Inject
    protected FrameActivityManager frameActivityManager;
    @Inject
    protected Gson gson;
    private Single<CarbonNetworkManager> networkManagerSingle;
    @Inject
    protected OpenUriProvider openUriProvider;
    private Realm realm;
    @Inject
    protected RealmInteractor realmInteractor;
    @Inject
    protected CarbonTelemetryListener telemetry;

    private void checkAppInstallEvent() {
        // The install is tracked at most once, because every launch after the flag is set returns
        // here.
        if (CarbonAppInfoHelper.isOpenedBefore()) {
            return;
        }
        this.telemetry.trackAppInstall();
        // The flag is set only after tracking, so if trackAppInstall throws, the next launch tries
        // again.
        CarbonAppInfoHelper.setOpenedBefore();
    }

    private Single<CarbonNetworkManager> createNetworkManager() {
        // Builds with an empty string as the base URL. The overload also stores the result in
        // networkManagerSingle.
        return createNetworkManager("");
    }

    private void enableReminderBroadcastReceiver() {
        ComponentName componentName = new ComponentName(this.context, (Class<?>) ReminderReceiver.class);
        // Enables the ReminderReceiver at run time. In PackageManager terms, state 1 is ENABLED
        // and flag 1 is DONT_KILL_APP, so the change does not restart the process.
        this.context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
    }

    public static CarbonApp getInstance() {
        // Casts the shared FrameApp instance. It throws ClassCastException if that instance is
        // another FrameApp subtype.
        return (CarbonApp) FrameApp.instance;
    }

    private void setupNotificationChannels() {
        // Notification channels exist only from API 26, so older devices skip this step.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        String s = ResourceHelper.getString(R.string.default_notification_channel_id);
        String string = getString(R.string.app_name);
        int color = getColor(R.color.color_primary);
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH. The channel id comes from
        // ResourceHelper and the name from the app's own resources.
        NotificationHelper.createNotificationChannel(this, s, string, 4, "App Notifications", Boolean.TRUE, color);
    }

    public AppComponent getAppComponent() {
        // The component is built on the first call and reused after that, so initDagger and every
        // later caller share one component.
        if (this.appComponent == null) {
            this.appComponent = DaggerAppComponent.builder().appModule(new AppModule()).contextModule(new ContextModule(this)).build();
        }
        return this.appComponent;
    }

    public CarbonReviewManager getCarbonReviewManager() {
        return this.carbonReviewManager;
    }

    @Override
    public Single<CarbonNetworkManager> getNetworkManager() {
        Single<CarbonNetworkManager> single = this.networkManagerSingle;
        // Returns the cached Single if there is one. Otherwise it builds and caches one with an
        // empty base URL.
        return single == null ? createNetworkManager() : single;
    }

    public Realm getRealm() {
        return this.realm;
    }

    @Override
    protected FrameActivityManager initActivityManager() {
        return this.frameActivityManager;
    }

    @Override
    protected void initDagger() {
        // The superclass step runs first. Then the component injects the @Inject fields that the
        // init overrides below return.
        super.initDagger();
        getAppComponent().inject(this);
    }

    @Override
    protected DialogManager initDialogManager() {
        return this.dialogManager;
    }

    @Override
    protected Gson initGsonInstance() {
        return this.gson;
    }

    @Override
    protected OpenUriProvider initInAppBrowserProvider() {
        return this.openUriProvider;
    }

    @Override
    protected FrameTelemetryListener initTelemetryInstance() {
        return this.telemetry;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler gets the injected review manager, which is still null if initDagger has not
        // run yet.
        registerActivityLifecycleCallbacks(new AppLifecycleHandler(this.carbonReviewManager));
        // This Realm stays open for the life of the app and is closed in onTerminate.
        this.realm = Realm.getDefaultInstance();
        setupNotificationChannels();
        // Telemetry must be initialized before checkAppInstallEvent uses it to track the install.
        this.telemetry.initialize();
        checkAppInstallEvent();
        enableReminderBroadcastReceiver();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Closes the Realm opened in onCreate.
        RealmInteractorImpl.closeRealmInstance(this.realm);
    }

    @Override
    public Single<CarbonNetworkManager> updateNetworkManager(String str) {
        // Each call builds a new manager and overwrites networkManagerSingle, so later
        // getNetworkManager calls return this one.
        return createNetworkManager(str);
    }

    private Single<CarbonNetworkManager> createNetworkManager(String str) {
        // The manager is built at once, when Single.just is evaluated, not on subscription. The
        // session check in flatMap runs on each subscription. doOnError logs a failure with its
        // base URL and still passes the error on. The assignment expression returns the stored
        // Single.
        return this.networkManagerSingle = Single.just(new CarbonNetworkManager.Builder(this.context).gson(this.gson).baseUrl(str).firebaseAuthInteractor(this.firebaseAuthInteractor).telemetryListener(this.telemetry).build())
                .flatMap(carbonNetworkManager -> reloadSessionIfTokenChanged(carbonNetworkManager))
                .doOnError(throwable -> logNetworkManagerError(str, throwable));
    }

    // Reloads the session when the stored session's token differs from the current one.
    private SingleSource<CarbonNetworkManager> reloadSessionIfTokenChanged(CarbonNetworkManager carbonNetworkManager) throws Exception {
        // Reads the field directly, so getAppComponent must already have built the component
        // before any subscription reaches this point.
        SessionManager sessionManager = this.appComponent.sessionManager();
        if (sessionManager != null) {
            String token = sessionManager.getToken();
            // An empty current token skips the check, and the manager is emitted unchanged.
            if (TextUtilsFrame.isNotEmpty(token)) {
                // try-with-resources closes this temporary Realm on every return path, including
                // the early return inside.
                try (Realm defaultInstance = Realm.getDefaultInstance()) {
                    SessionManager lastObject = (SessionManager) RealmInteractorImpl.getLastObject(defaultInstance, SessionManager.class);
                    // A reload needs three things: a stored session exists, the copy call returns
                    // non-null, and the tokens differ. For example, a current token "a" and a
                    // stored token "b" trigger loadSession, while "a" and "a" do not.
                    if (lastObject != null
                            && RealmInteractorImpl.copyObjectProperties(defaultInstance, lastObject) != null
                            && !token.equals(lastObject.getToken())) {
                        // Emits the same manager once loadSession completes. An error from
                        // loadSession fails the Single instead.
                        return sessionManager.loadSession().toSingleDefault(carbonNetworkManager);
                    }
                }
            }
        }
        // Covers every case where no reload was needed.
        return Single.just(carbonNetworkManager);
    }

    private void logNetworkManagerError(String str, Throwable th) throws Exception {
        // Logs the base URL with the error so a failure can be matched to the URL that was used.
        Logger.e(TAG, "createNetworkManager: baseUrl: " + str, th);
    }
}
