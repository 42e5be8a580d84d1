package com.zalviren.carbon.provider.widget;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;

/**
 * Counts the started activities to know whether the app is in the foreground. When the app
 * leaves it and no review is waiting to be sent, the review's event is forgotten, so the next
 * review belongs to the event the user opens then.
 */
public class AppLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static int startedActivityCount;

    private final CarbonReviewManager reviewManager;

    public AppLifecycleHandler(CarbonReviewManager reviewManager) {
        this.reviewManager = reviewManager;
    }

    public static boolean isApplicationInForeground() {
        return startedActivityCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
        if (startedActivityCount <= 0 && reviewManager != null && !reviewManager.isWillBeSent()) {
            reviewManager.setEventId(-1);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
