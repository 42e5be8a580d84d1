package com.zalviren.carbon.view.welcome

import android.content.Intent
import com.google.common.eventbus.Subscribe
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.AccessToken
import com.zalviren.carbon.model.entity.ProviderInfo
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.model.event.FirebaseEmailEvent
import com.zalviren.carbon.provider.manager.facebook.FacebookAuthInteractor
import com.zalviren.carbon.provider.manager.facebook.FacebookAuthInteractorImpl
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractor
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractorImpl
import com.zalviren.carbon.provider.manager.linkedin.LinkedInAuthInteractor
import com.zalviren.carbon.provider.manager.session.SessionManager
import com.zalviren.carbon.provider.manager.sso.SingleSignOnInteractor
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.zalviren.carbon.provider.network.interactor.user.UserInteractor
import com.zalviren.carbon.view.welcome.sso.SingleSignOnWebViewFragment
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.activity.BaseActivityPresenterImpl
import com.facebook.internal.CallbackManagerImpl
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Signs a user in on the welcome screen. A known account signs in to Firebase, loads its backend
 * user into the session and goes back to the splash check; a new one stores what the provider
 * gave in the session and continues to the profile form, which creates the backend user.
 */
class WelcomePresenterImpl(
    val sessionManager: SessionManager,
    val userInteractor: UserInteractor,
    val linkedInAuthInteractor: LinkedInAuthInteractor,
    val singleSignOnInteractor: SingleSignOnInteractor,
    val telemetry: CarbonTelemetryListener
) : BaseActivityPresenterImpl<WelcomeView>(), WelcomePresenter {

    private lateinit var firebaseAuthInteractor: FirebaseAuthInteractor
    private lateinit var facebookAuthInteractor: FacebookAuthInteractor

    override fun attachView(view: WelcomeView?, compositeDisposable: CompositeDisposable?) {
        super.attachView(view, compositeDisposable)
        firebaseAuthInteractor = FirebaseAuthInteractorImpl(view!!.selfActivity)
        facebookAuthInteractor = FacebookAuthInteractorImpl(firebaseAuthInteractor)
    }

    override fun getGoogleSignInIntent(): Intent = firebaseAuthInteractor.googleSignInClient.signInIntent

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            9001 -> signInWithGoogle(data)
            CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode() ->
                facebookAuthInteractor.callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * An email with a Firebase account goes to the password page to sign in, any other to sign up.
     */
    override fun signInWithEmail(email: String) {
        addDisposable(firebaseAuthInteractor.isEmailExistWithProvider(email)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : WorkerDisposableSingleObserver<Boolean>(view, true) {
                override fun onSuccess(isExisting: Boolean) {
                    super.onSuccess(isExisting)
                    view.goToPasswordPage(!isExisting)
                }
            }))
    }

    /**
     * Posted by the password page.
     */
    @Subscribe
    fun handleFirebaseEmailEvent(event: FirebaseEmailEvent) {
        if (event.isSignUp) {
            // The password travels to the profile form, whose continueSignUp creates the account.
            goToUserInfoPage(User().apply { email = event.email }, ProviderInfo("password", event.password))
        } else {
            signIn(firebaseAuthInteractor.signInFirebase(event.email, event.password), "password")
        }
    }

    private fun signInWithGoogle(data: Intent?) {
        continueWithProvider(firebaseAuthInteractor.signInGoogleWithData(data)
            .map { account ->
                Pair(User().apply {
                    email = account.email
                    firstName = account.givenName
                    lastName = account.familyName
                    pictureUrl = account.photoUrl?.toString()
                }, ProviderInfo("google.com", googleSignInAccount = account))
            })
    }

    override fun signInWithFacebook() {
        continueWithProvider(facebookAuthInteractor.logout()
            .andThen(facebookAuthInteractor.loginForProviderInfo(view.selfActivity)))
    }

    /**
     * The backend trades the LinkedIn account for a Firebase custom token.
     */
    override fun signInWithLinkedIn() {
        continueWithProvider(linkedInAuthInteractor.logout()
            .andThen(linkedInAuthInteractor.login())
            .flatMap { linkedInUser ->
                userInteractor.loginWithCustom(linkedInUser.uid, linkedInUser.email, "linkedin",
                    linkedInAuthInteractor.currentAccessToken)
                    .map { customToken ->
                        Pair(User().apply {
                            email = linkedInUser.email
                            firstName = linkedInUser.firstName
                            lastName = linkedInUser.lastName
                            pictureUrl = linkedInUser.pictureUrl
                        }, ProviderInfo("linkedin.com", customToken))
                    }
            })
    }

    /**
     * The SSO page hands its user to the web view; the backend trades it for a custom token.
     */
    override fun signInWithSso() {
        val fragment = SingleSignOnWebViewFragment.Builder().build()
        view.selfActivity.addFragment(R.id.frameWelcomeOuter, fragment)
        continueWithProvider(fragment.getSSOUser()
            .flatMap { ssoUser ->
                singleSignOnInteractor.getCustomToken(ssoUser)
                    .map { customToken ->
                        Pair(User().apply {
                            email = ssoUser.email
                            firstName = ssoUser.firstName
                            lastName = ssoUser.lastName
                        }, ProviderInfo("sso", customToken))
                    }
            })
    }

    /**
     * A provider account whose email Firebase knows signs in; any other is stored in the session
     * and continues to the profile form.
     */
    private fun continueWithProvider(provider: Single<Pair<User, ProviderInfo>>) {
        addDisposable(provider
            .flatMap { (newUser, providerInfo) ->
                firebaseAuthInteractor.isEmailExistWithProvider(newUser.email)
                    .flatMap { isExisting ->
                        if (isExisting) {
                            completeSignIn(signInToFirebase(providerInfo), providerInfo.providerType)
                                .toSingleDefault(Pair(true, providerInfo))
                        } else {
                            sessionManager.setUserAsync(newUser).map { Pair(false, providerInfo) }
                        }
                    }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : WorkerDisposableSingleObserver<Pair<Boolean, ProviderInfo>>(view, true) {
                override fun onSuccess(result: Pair<Boolean, ProviderInfo>) {
                    super.onSuccess(result)
                    if (result.first) view.goToSplashPage() else view.goToUserInfoPage(result.second)
                }
            }))
    }

    private fun signInToFirebase(providerInfo: ProviderInfo): Single<AccessToken> =
        when (providerInfo.providerType) {
            "google.com" -> firebaseAuthInteractor.signInFirebaseWithAccount(providerInfo.googleSignInAccount)
            "facebook.com" -> facebookAuthInteractor.firebaseLogin(providerInfo.loginResult)
            else -> firebaseAuthInteractor.signInWithCustomToken(providerInfo.commonProviderInfo)
        }.flatMap { firebaseAuthInteractor.accessToken }

    private fun completeSignIn(accessToken: Single<AccessToken>, providerType: String) =
        accessToken
            .flatMap { token ->
                sessionManager.token = token.token
                userInteractor.getMyself()
            }
            .flatMap { user -> sessionManager.setUserAsync(user) }
            .flatMapCompletable { sessionManager.loadSession() }
            .andThen(telemetry.trackLogin(providerType))

    private fun signIn(accessToken: Single<AccessToken>, providerType: String) {
        addDisposable(completeSignIn(accessToken, providerType)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : WorkerDisposableCompletableObserver(view, true) {
                override fun onComplete() {
                    super.onComplete()
                    view.goToSplashPage()
                }
            }))
    }

    /**
     * The profile form is prefilled from the session user and signs up with its email.
     */
    private fun goToUserInfoPage(newUser: User, providerInfo: ProviderInfo) {
        addDisposable(sessionManager.setUserAsync(newUser)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : WorkerDisposableSingleObserver<User>(view, true) {
                override fun onSuccess(user: User) {
                    super.onSuccess(user)
                    view.goToUserInfoPage(providerInfo)
                }
            }))
    }
}
