package com.zalviren.carbon.core;

import android.Manifest;

import com.drarerex.frame.provider.event.EventBusManager;
import com.google.common.eventbus.EventBus;
import com.segment.analytics.Analytics;
import com.zalviren.carbon.view.home.HomeActivity;

import io.reactivex.schedulers.Schedulers;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/**
 * The manifest's application as the tests run it. Android grants the normal permissions the
 * manifest asks for at install time, Robolectric does not, so they are granted before the start.
 * Robolectric starts the application again for every test in one process, while the analytics
 * client's singleton, the event bus and the home graph (kept while Home runs) are meant to live once
 * per process, so the previous test's are let go, and with them the screens still listening there.
 * The previous test's background work (a load or a refresh still on its way) is stopped too: it
 * would otherwise go on into this test's database, which the app's classes open by a static path.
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
        ReflectionHelpers.setField(EventBusManager.getInstance(), "eventBus", new EventBus());
        Schedulers.shutdown();
        Schedulers.start();
        super.onCreate();
    }
}
