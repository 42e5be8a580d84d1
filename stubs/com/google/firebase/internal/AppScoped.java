package com.google.firebase.internal;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * Part of the Firebase stand-ins (stubs/): the Firebase SDKs are not served. Each running
 * Application has its own Firebase state, as an installed app has its own, so a new app starts
 * with none. Callbacks go to the main thread, as Firebase delivers them.
 */
public final class AppScoped {

    private static final Map<Object, Map<Class<?>, Object>> STATES = new WeakHashMap<>();
    private static final Object NO_APP = new Object();

    private AppScoped() {
    }

    /** The running Application (an android.content.Context), or a plain object when there is none. */
    public static Object currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app != null ? app : NO_APP;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return NO_APP;
        }
    }

    /** The state of the given type for the running app, made on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(Class<T> type, Supplier<T> make) {
        Map<Class<?>, Object> states = STATES.computeIfAbsent(currentApplication(), a -> new HashMap<>());
        return (T) states.computeIfAbsent(type, t -> make.get());
    }

    /** Runs the callback on the main thread: at once when already there, else posted to it. */
    public static void onMainThread(Runnable callback) {
        Looper main = Looper.getMainLooper();
        if (main == null || main == Looper.myLooper()) callback.run();
        else new Handler(main).post(callback);
    }
}
