package com.zalviren.carbon.core;

import android.Manifest;

import com.drarerex.frame.provider.event.EventBusManager;
import com.google.common.eventbus.EventBus;
import com.segment.analytics.Analytics;
import com.zalviren.carbon.AppScreens;
import com.zalviren.carbon.view.home.HomeActivity;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * The manifest's application as the tests run it. Android grants the normal permissions the
 * manifest asks for at install time, Robolectric does not, so they are granted before the start.
 * Robolectric starts the application again for every test in one process, while the analytics
 * client's singleton, the event bus, the home graph (kept while Home runs) and the snackbar queue
 * are meant to live once per process, so the previous test's are let go, and with them the screens
 * still listening there (a snackbar still current there would queue the next test's behind it, held
 * only weakly: a garbage collection meanwhile drops it unseen).
 * Robolectric ends each test's application with onTerminate but leaves its activities open, so
 * their views and presenters would run on into the next test (a late layout of an old screen
 * would build the home graph on the next application before its user has signed in): the
 * screens are closed there, as the end of the app's process closes them.
 * The previous test's background work (a load or a refresh still on its way) is stopped too, and
 * waited for before this start opens its database: the app's classes find the database by a
 * static path, so a write that came later would land in this test's.
 */
public class TestCarbonAppImpl extends CarbonAppImpl {

    @Override
    public void onCreate() {
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Analytics previous = ReflectionHelpers.getStaticField(Analytics.class, "singleton");
        if (previous != null) {
            ReflectionHelpers.setStaticField(Analytics.class, "singleton", null);
            previous.shutdown();
        }
        ReflectionHelpers.setStaticField(HomeActivity.class, "homeControllerComponentHolder", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(), "com.google.android.material.snackbar.SnackbarManager"),
                "snackbarManager", null);
        ReflectionHelpers.setField(EventBusManager.getInstance(), "eventBus", new EventBus());
        stopBackgroundWork();
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        AppScreens.closeScreens();
        super.onTerminate();
    }

    private static void stopBackgroundWork() {
        List<Thread> workers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Rx")) workers.add(thread);
        }
        Schedulers.shutdown();
        long end = System.currentTimeMillis() + 5_000;
        try {
            for (Thread worker : workers) worker.join(Math.max(1, end - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Schedulers.start();
    }
}
