/*
 * Sets up the app-wide objects when the process starts. onCreate stores the instance in a static
 * field, runs initDagger, then asks each init* hook of the subclass for an object and keeps it for
 * the getters below. If the activity-manager hook returns null, FrameActivityManager's shared
 * instance is used instead. That manager is registered for activity lifecycle callbacks, and error
 * reporting starts last. Subclasses also supply the network manager as a Single, and can rebuild
 * it for another base URL.
 */
package com.drarerex.frame.core;

import android.app.Application;
import android.content.Context;

import com.bugsnag.android.Bugsnag;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.manager.DialogManager;
import com.drarerex.frame.provider.manager.FrameActivityManager;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.manager.telemetry.FrameTelemetryListener;
import com.drarerex.frame.provider.network.FrameNetworkManager;
import com.google.gson.Gson;

import io.reactivex.Single;

/**
 * Base application: holds the instance for code without a Context, and the managers the app
 * creates through its init* methods once initDagger has run.
 */
public abstract class FrameApp<NM extends FrameNetworkManager> extends Application {

    /**
     * Set in onCreate before any hook runs, so static helpers that read it, such as ResourceHelper
     * and AppInfoHelper, work from then on; before onCreate it is null.
     */
    public static FrameApp instance;

    /**
     * Simple name of the runtime subclass, so logs from initBugsnag carry the concrete app class.
     */
    protected final String TAG = getClass().getSimpleName();

    private FrameActivityManager activityManager;

    private DialogManager dialogManager;

    private Gson gsonInstance;

    private OpenUriProvider inAppBrowserProvider;

    private FrameTelemetryListener telemetryInstance;

    public static FrameApp<?> getInstance() {
        return instance;
    }

    public abstract Single<NM> getNetworkManager();

    public abstract Single<NM> updateNetworkManager(String baseUrl);

    protected abstract FrameActivityManager initActivityManager();

    protected abstract DialogManager initDialogManager();

    protected abstract Gson initGsonInstance();

    protected abstract OpenUriProvider initInAppBrowserProvider();

    protected abstract FrameTelemetryListener initTelemetryInstance();

    /**
     * Runs before every init* hook, so a subclass can build its dependency graph here and have the
     * hooks read from it; the default does nothing.
     */
    protected void initDagger() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initDagger();
        // A subclass may return null here to fall back on the shared FrameActivityManager below.
        activityManager = initActivityManager();
        if (activityManager == null) {
            activityManager = FrameActivityManager.getInstance();
        }
        // Registering is what keeps the manager's current activity up to date as activities are
        // created, resumed and destroyed.
        registerActivityLifecycleCallbacks(activityManager);
        dialogManager = initDialogManager();
        gsonInstance = initGsonInstance();
        inAppBrowserProvider = initInAppBrowserProvider();
        telemetryInstance = initTelemetryInstance();
        // Runs after all managers are assigned, so if Bugsnag fails to start, only a log line
        // results and the managers stay in place.
        initBugsnag(this);
    }

    @Override
    public void onTerminate() {
        // Undoes the registration made in onCreate, with the same manager object.
        unregisterActivityLifecycleCallbacks(activityManager);
        super.onTerminate();
    }

    /**
     * Starts error reporting with the API key of the manifest; without a key reporting stays off.
     */
    public void initBugsnag(Context context) {
        // The catch keeps app startup going when Bugsnag.start throws; the error then goes only to
        // the log under TAG.
        try {
            Bugsnag.start(context);
        } catch (RuntimeException e) {
            Logger.e(TAG, "initBugsnag: error reporting stays off", e);
        }
    }

    /** Whether a caught exception is sent to Bugsnag. */
    public boolean notifyBugsnagOnException() {
        // The base always answers true; a subclass overrides this to stop sending.
        return true;
    }

    public FrameActivityManager getActivityManager() {
        return activityManager;
    }

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    public Gson getGsonInstance() {
        return gsonInstance;
    }

    public OpenUriProvider getInAppBrowserProvider() {
        return inAppBrowserProvider;
    }

    public FrameTelemetryListener getTelemetryInstance() {
        return telemetryInstance;
    }
}
