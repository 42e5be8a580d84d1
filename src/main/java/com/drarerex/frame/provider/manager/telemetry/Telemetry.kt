/*
 * Interface for telemetry sinks over one event type. Implementers supply sendEvent, sendScreen and
 * log, and the default methods route events by type or wrap logging in RxJava Completables.
 */
package com.drarerex.frame.provider.manager.telemetry

import com.drarerex.frame.provider.widget.FrameCompletableObserver
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

interface Telemetry<T : TelemetryEvent> {

    fun sendEvent(event: T)

    fun sendScreen(event: T)

    fun log(event: T)

    fun logByEventType(event: T) {

        // Only "event" and "screen" are routed; any other eventType is ignored.
        when(event.eventType) {

            "event" -> {
                sendEvent(event)
            }

            "screen" -> {
                sendScreen(event)
            }
        }
    }

    fun logCompletable(event: T): Completable {

        // log runs only when the Completable is subscribed, for example through
        // subscribeCompletable.
        return Completable.fromCallable {
            log(event)
        }
    }

    /** Logs an event given as TelemetryEvent when the Completable is subscribed. */
    @Suppress("UNCHECKED_CAST")
    fun logAsync(event: TelemetryEvent): Completable = logCompletable(event as T)

    fun subscribeCompletable(completable: Completable): Disposable {

        return completable.subscribeWith(FrameCompletableObserver())
    }
}
