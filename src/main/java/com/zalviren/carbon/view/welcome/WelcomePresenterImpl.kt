package com.zalviren.carbon.view.welcome

import android.content.Intent
import android.os.Bundle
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
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.activity.BaseActivityPresenterImpl
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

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

    /**
     * Where a sign-in ends: signed in, or a new account to complete with the provider's data.
     */
    private class Outcome(val signUpWith: ProviderInfo?)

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

                override fun onError(errorMessage: String) {
                    super.onError(errorMessage)
                    view.showSnackbarError(errorMessage)
                }
            }))
    }

    /**
     * Posted by the password page. A sign-up takes the password to the profile form, whose
     * continueSignUp creates the Firebase account.
     */
    @Subscribe
    fun handleFirebaseEmailEvent(event: FirebaseEmailEvent) {
        finish(if (event.isSignUp) {
            signUp(User().apply { email = event.email }, ProviderInfo("password", event.password))
        } else {
            signIn(firebaseAuthInteractor.signInFirebase(event.email, event.password), "password")
        })
    }

    private fun signInWithGoogle(data: Intent?) {
        continueWithProvider(firebaseAuthInteractor.signInGoogleWithData(data)
            .map { account ->
                Pair(User().apply {
                    email = account.email
                    firstName = account.displayName?.substringBefore(' ')
                    lastName = account.displayName?.substringAfter(' ', "")
                }, ProviderInfo("google.com", googleSignInAccount = account))
            })
    }

    /**
     * The Facebook login, with the account's email and name from its Graph profile.
     */
    override fun signInWithFacebook() {
        continueWithProvider(facebookAuthInteractor.logout()
            .andThen(Single.create<LoginResult> { emitter ->
                LoginManager.getInstance().registerCallback(facebookAuthInteractor.callbackManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(result: LoginResult) = emitter.onSuccess(result)

                        override fun onCancel() {
                            emitter.tryOnError(FacebookException("Facebook login cancelled"))
                        }

                        override fun onError(error: FacebookException) {
                            emitter.tryOnError(error)
                        }
                    })
                LoginManager.getInstance().logInWithReadPermissions(view.selfActivity, listOf("email", "public_profile"))
            })
            .observeOn(Schedulers.io())
            .map { loginResult ->
                val me = GraphRequest.newMeRequest(loginResult.accessToken, null)
                    .apply { parameters = Bundle().apply { putString("fields", "email,first_name,last_name") } }
                    .executeAndWait().jsonObject ?: throw FacebookException("No Facebook profile")
                Pair(User().apply {
                    email = me.optString("email")
                    firstName = me.optString("first_name")
                    lastName = me.optString("last_name")
                }, ProviderInfo("facebook.com", loginResult = loginResult))
            })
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
     * The SSO page hands its user, with a custom token, to the web view.
     */
    override fun signInWithSso() {
        val fragment = SingleSignOnWebViewFragment.Builder().build()
        view.selfActivity.addFragment(R.id.frameWelcomeOuter, fragment)
        continueWithProvider(fragment.getSSOUser()
            .map { ssoUser -> Pair(User().apply { email = ssoUser.email }, ProviderInfo("sso", ssoUser.token)) })
    }

    /**
     * A Google or Facebook account whose email Firebase knows signs in; any other goes to the
     * profile form. A custom-token account (LinkedIn, SSO) lists no sign-in method for its email:
     * it signs in, and the backend's user decides (not found: the profile form).
     */
    private fun continueWithProvider(provider: Single<Pair<User, ProviderInfo>>) {
        finish(provider.flatMap { (newUser, providerInfo) ->
            if (providerInfo.providerType == "linkedin.com" || providerInfo.providerType == "sso")
                signIn(signInToFirebase(providerInfo), providerInfo.providerType).onErrorResumeNext { e: Throwable ->
                    if (e is HttpException && e.code() == 404) signUp(newUser, providerInfo) else Single.error(e)
                }
            else firebaseAuthInteractor.isEmailExistWithProvider(newUser.email)
                .flatMap { isExisting ->
                    if (isExisting) signIn(signInToFirebase(providerInfo), providerInfo.providerType)
                    else signUp(newUser, providerInfo)
                }
        })
    }

    private fun signInToFirebase(providerInfo: ProviderInfo): Single<AccessToken> =
        when (providerInfo.providerType) {
            "google.com" -> firebaseAuthInteractor.signInFirebaseWithAccount(providerInfo.googleSignInAccount)
            "facebook.com" -> facebookAuthInteractor.firebaseLogin(providerInfo.loginResult)
            else -> firebaseAuthInteractor.signInWithCustomToken(providerInfo.commonProviderInfo)
        }.flatMap { firebaseAuthInteractor.accessToken }

    /**
     * The session takes the Firebase token, then the backend user it names.
     */
    private fun signIn(accessToken: Single<AccessToken>, providerType: String): Single<Outcome> =
        accessToken
            .flatMap { token ->
                sessionManager.token = token.token
                userInteractor.getMyself()
            }
            .flatMap { user -> sessionManager.setUserAsync(user) }
            .flatMapCompletable { sessionManager.loadSession() }
            .andThen(telemetry.trackLogin(providerType))
            .toSingleDefault(Outcome(null))

    /**
     * The profile form is prefilled from the session user and signs up with its email.
     */
    private fun signUp(newUser: User, providerInfo: ProviderInfo): Single<Outcome> =
        sessionManager.setUserAsync(newUser).map { Outcome(providerInfo) }

    private fun finish(outcome: Single<Outcome>) {
        addDisposable(outcome
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : WorkerDisposableSingleObserver<Outcome>(view, true) {
                override fun onSuccess(outcome: Outcome) {
                    super.onSuccess(outcome)
                    val providerInfo = outcome.signUpWith
                    if (providerInfo == null) view.goToSplashPage() else view.goToUserInfoPage(providerInfo)
                }

                override fun onError(errorMessage: String) {
                    super.onError(errorMessage)
                    view.showSnackbarError(errorMessage)
                }
            }))
    }
}
