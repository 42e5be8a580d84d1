/*
 * Keeps a weak reference to the activity created or resumed most recently, fed by the lifecycle
 * callbacks, so other code can reach the activity in front without keeping it alive. It is cleared
 * when that same activity is destroyed, and destroying any other activity leaves it alone. Each
 * constructor call also sets the static instance, so getInstance returns whichever object was
 * built last.
 */
package com.drarerex.frame.provider.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity in front. FrameApp registers it for the activity lifecycle callbacks.
 */
public class FrameActivityManager implements Application.ActivityLifecycleCallbacks {

    private static FrameActivityManager instance;

    /**
     * Weak, so an activity can be collected even while it is still referenced here; get may return
     * null.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public FrameActivityManager() {
        instance = this;
    }

    public static FrameActivityManager getInstance() {
        if (instance == null) {
            instance = new FrameActivityManager();
        }
        return instance;
    }

    @Nullable
    public Activity currentActivity() {
        return currentActivity.get();
    }

    @Nullable
    public AppCompatActivity getCurrentActivity() {
        final Activity activity = currentActivity.get();
        // null also when the activity in front is not an AppCompatActivity.
        return activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // Set on creation as well as on resume, so an activity is reachable during its own
        // onCreate.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Compared by identity, so a newer activity that resumed before the old one's destroy
        // callback arrived stays current.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }
}
