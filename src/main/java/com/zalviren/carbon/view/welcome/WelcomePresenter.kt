package com.zalviren.carbon.view.welcome

import android.content.Intent
import com.drarerex.frame.view.activity.BaseActivityPresenter
import com.drarerex.frame.view.activity.BaseActivityView
import com.drarerex.frame.view.base.BaseView
import io.reactivex.disposables.CompositeDisposable

interface WelcomePresenter : BaseActivityPresenter<BaseActivityView> {

    override fun attachView(baseView: BaseView, disposable: CompositeDisposable)

    override fun detachView(retainInstance: Boolean)

    /**
     * Receives every activity result from the welcome screen, so the implementation must filter by
     * requestCode itself.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    /**
     * The activity launches this intent with request code 9001; its result comes back through
     * onActivityResult.
     */
    fun getGoogleSignInIntent(): Intent

    /**
     * Sign in with SSO
     */
    fun signInWithSso()

    /**
     * Sign in with Facebook
     */
    fun signInWithFacebook()

    /**
     * Sign in with LinkedIn
     */
    fun signInWithLinkedIn()

    /**
     * Sign in with email
     *
     * @param email user email
     */
    fun signInWithEmail(email: String)

    /**
     * Remove activity with delay
     */
    fun removeSelfDelayed()
}
