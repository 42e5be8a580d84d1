/*
 * Runs the callback on the main thread for the first click in each one-second window and drops the
 * clicks in between; dispose the result to stop listening.
 */
package com.torvotra.pingplacepicker.ui

import android.view.View

import com.jakewharton.rxbinding3.view.clicks

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

fun View.onViewClickThrottled(callback: () -> Unit): Disposable =
		clicks()
				.throttleFirst(1, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe { callback() }
