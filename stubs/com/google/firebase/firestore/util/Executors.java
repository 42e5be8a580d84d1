package com.google.firebase.firestore.util;

import com.google.firebase.internal.AppScoped;

import java.util.concurrent.Executor;

/**
 * Stand-in for com.google.firebase.firestore.util.Executors (Cloud Firestore, not served): where
 * listener callbacks run.
 */
public final class Executors {

    /** The main thread, where callbacks run by default. */
    public static final Executor DEFAULT_CALLBACK_EXECUTOR = AppScoped::onMainThread;

    /** The thread that caused the callback. */
    public static final Executor DIRECT_EXECUTOR = Runnable::run;

    private Executors() {
    }
}
