/*
 * Shows a sign-on page in a web view and turns the page's JavaScript callbacks into one SSOUser
 * result. The page calls the bridge object, whose methods switch to the main thread and push
 * either a parsed user or an error into a shared processor. getSSOUser exposes that processor as a
 * Single and closes the web view once the Single resolves. Load errors and user cancellation also
 * fail it. Subscribe before the page reports, because the processor does not keep past events.
 */
package com.zalviren.carbon.view.welcome.sso

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface

import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.model.entity.SSOUser
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.utils.exception.OnPurposeException
import com.drarerex.frame.provider.widget.OnAsyncSetter
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView
import com.drarerex.frame.view.helper.WebViewFragment

import io.reactivex.Single
import io.reactivex.processors.PublishProcessor

class SingleSignOnWebViewFragment: WebViewFragment<BaseToolbarFragmentView, BaseToolbarFragmentPresenter<BaseToolbarFragmentView>>() {

	/**
	 * Emits at most one user and then terminates, so a later subscriber sees only the terminal
	 * event.
	 */
	private val source = PublishProcessor.create<SSOUser>()
	private var onRemoveCallback: OnAsyncSetter<*>? = null

	fun getSSOUser(): Single<SSOUser> =
			source.toObservable()
					.singleOrError()
					.doOnError { if (!isUserCancelled) removeWebViewFragment() }
					.doOnSuccess { removeWebViewFragment() }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		url = ResourceHelper.getString(R.string.sso_redirect_url) + "?apiKey=" + ResourceHelper.getString(R.string.sso_api_key) + "&providerId=" + ResourceHelper.getString(R.string.sso_provider_id) + "&authDomain=" + ResourceHelper.getString(R.string.sso_auth_domain)
	}

	override fun onErrorState(errorText: String) {
		super.onErrorState(errorText)
		source.onError(RuntimeException(errorText))
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Page scripts reach the bridge methods through the global name Android.
		webView!!.addJavascriptInterface(SingleSignOnWebAppInterface(), "Android")
	}

	override fun removeWebViewFragment() {
		super.removeWebViewFragment()
		if (isUserCancelled) source.onError(RuntimeException("User has been cancelled"))
		onRemoveCallback?.onVoid()
	}

	inner class SingleSignOnWebAppInterface {

		@JavascriptInterface
		fun onError(message: String) {
			// Bridge calls arrive on a web view background thread, so events are posted to the
			// main looper.
			Handler(Looper.getMainLooper()).post { source.onError(OnPurposeException(message)) }
		}

		@JavascriptInterface
		fun onTokenReceived(token: String) {
			val user = CarbonApp.instance.gsonInstance.fromJson(token, SSOUser::class.java)
			Handler(Looper.getMainLooper()).post {
				source.onNext(user)
				source.onComplete()
			}
		}
	}

	//Wrapped builder pattern
	class Builder : WebBuilder<Builder, SingleSignOnWebViewFragment>() {
		private var onRemoveCallback: OnAsyncSetter<*>? = null

		fun onRemoveCallback(onRemoveCallback: OnAsyncSetter<*>?) = apply { this.onRemoveCallback = onRemoveCallback }

		override fun build(): SingleSignOnWebViewFragment = super.build().apply {
			// this@Builder is needed because inside apply, this refers to the new fragment.
			this.onRemoveCallback = this@Builder.onRemoveCallback
		}

		override fun initClass() = SingleSignOnWebViewFragment::class.java
	}
}
