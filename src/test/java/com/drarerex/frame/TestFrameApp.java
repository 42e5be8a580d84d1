/*
 * Fills each of the framework's factory hooks with directly constructed objects, except for three.
 * Both network manager methods return a Single that never emits, and telemetry is null.
 */
package com.drarerex.frame;

import com.drarerex.frame.core.FrameApp;
import com.drarerex.frame.provider.manager.DialogManager;
import com.drarerex.frame.provider.manager.FrameActivityManager;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.manager.telemetry.FrameTelemetryListener;
import com.drarerex.frame.provider.network.FrameNetworkManager;
import com.google.gson.Gson;

import io.reactivex.Single;

/** The framework's application with plain managers, for tests of the framework alone. */
public class TestFrameApp extends FrameApp<FrameNetworkManager> {

    @Override
    public Single<FrameNetworkManager> getNetworkManager() {
        // Single.never neither succeeds nor fails, so anything waiting on the app's network
        // manager waits forever; tests that need the network build their own manager, as
        // FrameNetworkManagerTest does.
        return Single.never();
    }

    @Override
    public Single<FrameNetworkManager> updateNetworkManager(String baseUrl) {
        // Ignores baseUrl for the same reason.
        return Single.never();
    }

    @Override
    protected FrameActivityManager initActivityManager() {
        return new FrameActivityManager();
    }

    @Override
    protected DialogManager initDialogManager() {
        // The dialog manager is given the activity manager that getActivityManager returns.
        return new DialogManager(getActivityManager());
    }

    @Override
    protected Gson initGsonInstance() {
        return new Gson();
    }

    @Override
    protected OpenUriProvider initInAppBrowserProvider() {
        return new OpenUriProvider(this);
    }

    @Override
    protected FrameTelemetryListener initTelemetryInstance() {
        return null;
    }
}
