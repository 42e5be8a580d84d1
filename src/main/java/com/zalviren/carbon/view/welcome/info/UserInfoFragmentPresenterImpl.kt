/*
 * Drives a user-profile form that serves both first sign-up and later edits. Each flow starts from
 * the session user and overlays the form's profile fields. It then either signs in to Firebase and
 * creates the account, or sends an update, and in both cases stores the returned user in the
 * session and reloads it. Photos come from the image picker through a Filestack upload, or from
 * Facebook or LinkedIn, and all end in view.setPhotoUrl. attachView must run first, since it fills
 * the form and builds the Firebase and Facebook interactors that later calls read.
 */
package com.zalviren.carbon.view.welcome.info

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.AccessToken
import com.zalviren.carbon.model.entity.FacebookUser
import com.zalviren.carbon.model.entity.ProviderInfo
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.provider.manager.facebook.FacebookAuthInteractor
import com.zalviren.carbon.provider.manager.facebook.FacebookAuthInteractorImpl
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractor
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractorImpl
import com.zalviren.carbon.provider.manager.linkedin.LinkedInAuthInteractor
import com.zalviren.carbon.provider.manager.session.SessionManager
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.zalviren.carbon.provider.network.interactor.user.UserInteractor
import com.zalviren.carbon.provider.utils.FileStackUtil
import com.facebook.internal.CallbackManagerImpl
import com.filestack.StorageOptions
import com.filestack.transforms.tasks.CompressTask
import com.google.firebase.auth.FirebaseUser
import com.drarerex.frame.provider.helper.PermissionHelper
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.utils.ListUtils
import com.drarerex.frame.provider.utils.TextUtilsFrame
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl
import com.drarerex.imagepicker.PickerBuilder
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class UserInfoFragmentPresenterImpl(
        val sessionManager: SessionManager,
        val userInteractor: UserInteractor,
        val linkedInAuthInteractor: LinkedInAuthInteractor,
        val telemetry: CarbonTelemetryListener)

    : BaseToolbarFragmentPresenterImpl<UserInfoFragmentView>()
        , UserInfoFragmentPresenter {

    /**
     * Both lateinit interactors are set only in attachView, so any method that reads them before
     * then throws UninitializedPropertyAccessException.
     */
    private lateinit var firebaseAuthInteractor: FirebaseAuthInteractor
    private lateinit var facebookAuthInteractor: FacebookAuthInteractor

    /**
     * Each picked or captured image is uploaded at once, and the photo is shown only after the
     * upload and transform finish.
     */
    private val onImageReceivedListener: PickerBuilder.OnImageReceivedListener = PickerBuilder.OnImageReceivedListener { uri -> uploadFileToFileStack(uri) }

    //Permission Refused
    private val onPermissionRefusedListener: PickerBuilder.OnPermissionRefusedListener = PickerBuilder.OnPermissionRefusedListener { PermissionHelper.handlePermissionRefused(view.self.baseActivity) }

    /**
     * Builds the user to send by writing the eight profile fields of newUser onto the object
     * returned by ListUtils.cloneObject, not onto the session user directly. Every other field
     * keeps the session user's value, including email and token, so newUser.email never reaches
     * the sign-in or create steps.
     */
    private fun initUser(newUser: User): Single<User> = sessionManager.userAsync
            .flatMap { user ->
                Single.just<User>(ListUtils.cloneObject(user, User::class.java))
            }
            .flatMap { clonedUser ->
                //edit cloned user
                clonedUser.pictureUrl = newUser.pictureUrl
                clonedUser.firstName = newUser.firstName
                clonedUser.lastName = newUser.lastName
                clonedUser.title = newUser.title
                clonedUser.company = newUser.company
                clonedUser.bio = newUser.bio
                clonedUser.placeId = newUser.placeId
                clonedUser.placeAddress = newUser.placeAddress

                Single.just<User>(clonedUser)
            }

    /**
     * Called with no argument, it fills the form with null, which attachView does when the session
     * user cannot be loaded; the content state is shown either way.
     */
    private fun prepareView(user: User? = null) {
        view.fillUserInfo(user)
        view.onContentState()
    }

    /**
     * Wraps firebaseAuthInteractor, so setUpGoogleClient must have run first.
     */
    private fun setUpFacebookClient() {
        facebookAuthInteractor = FacebookAuthInteractorImpl(firebaseAuthInteractor)
    }


    private fun setUpGoogleClient() {
        firebaseAuthInteractor = FirebaseAuthInteractorImpl(view.self.baseActivity)
    }


    /**
     * Produces the Firebase access token for the chosen provider. "password" creates a new
     * Firebase account and returns its token directly, skipping the email step. Other known
     * providers sign in first. Then, if the user's email is non-empty, they set it on the Firebase
     * user before the token is read. An unknown type fails the whole chain with a
     * RuntimeException.
     */
    private fun signInToFirebase(newUser: User, providerInfo: ProviderInfo): Single<AccessToken> =
            if (providerInfo.providerType == "password") {
                // commonProviderInfo holds the password here
                firebaseAuthInteractor.signUpFirebase(newUser.email, providerInfo.commonProviderInfo)
            } else {
                when (providerInfo.providerType) {

                    // commonProviderInfo holds a custom token here
                    "linkedin.com" -> firebaseAuthInteractor.signInWithCustomToken(providerInfo.commonProviderInfo)

                    "google.com" -> firebaseAuthInteractor.signInFirebaseWithAccount(providerInfo.googleSignInAccount)

                    "facebook.com" -> facebookAuthInteractor.firebaseLogin(providerInfo.loginResult)

                    // commonProviderInfo holds the id token here
                    "sso" -> firebaseAuthInteractor.signInWithCustomToken(providerInfo.commonProviderInfo)

                    else -> Single.error<FirebaseUser>(RuntimeException("Unknown Provider Type"))
                }.flatMap { firebaseUser ->
                    if (TextUtilsFrame.isNotEmpty(newUser.email)) {
                        firebaseAuthInteractor.updateCurrentUserEmail(newUser.email)
                    } else {
                        Single.just<FirebaseUser>(firebaseUser)
                    }
                }.flatMap { firebaseUser -> firebaseAuthInteractor.accessToken }
            }


    /**
     * The type argument selects the picker source: chooseFromLibrary passes 0 and takePhoto passes
     * 1.
     */
    private fun startPickerBuilder(type: Int) {
        PickerBuilder(view.self.baseActivity, type)
                .setOnImageReceivedListener(onImageReceivedListener)
                .setColor(R.color.white)
                .setOnPermissionRefusedListener(onPermissionRefusedListener)
                .start()
    }


    /**
     * Uploads on the io scheduler, then applies the standard resize and a compression transform to
     * the stored file. It turns the resulting handle into a URL and shows it on the main thread.
     * The MIME type is always sent as image/jpeg, whatever was picked, and the uri must carry a
     * path.
     */
    private fun uploadFileToFileStack(imageUri: Uri) {
        val API_KEY = ResourceHelper.getStringById(R.string.filestack_api_key)
        val fileStackUtil = FileStackUtil(API_KEY)
        val filePath = imageUri.path
        val options = StorageOptions.Builder()
                .filename(fileStackUtil.extractFileNameFromUri(imageUri))
                .mimeType("image/jpeg")
                .build()

        addDisposable(fileStackUtil.uploadFile(filePath!!, options)
                .subscribeOn(Schedulers.io())
                .flatMap { fileLink ->
                    fileStackUtil.transformFileLink(
                            fileLink!!,
                            fileStackUtil.standardResizeTask,
                            CompressTask()
                    )
                }
                .map { fileLink -> fileStackUtil.buildUrlFromHandle(fileLink.handle) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<String>(view, true) {
                    override fun onSuccess(photoUrl: String) {
                        super.onSuccess(photoUrl)

                        try {

                            // A failure while showing the photo is only logged, so it does not
                            // reach the observer's error handling.
                            view.setPhotoUrl(photoUrl)

                        } catch (e: Exception) {
                            Log.e(TAG, "uploadFileToFileStack: onSuccess: exception: ", e)

                        }
                    }
                }))


    }


    override fun chooseFromLibrary() {
        startPickerBuilder(0)
    }


    /**
     * Steps run strictly in order, and any error stops the rest. First the profile is merged and
     * Firebase sign-in yields a token, which is stored on the user. Then the account is created,
     * the returned user is saved to the session and the session is reloaded. Only after that does
     * concatWith track the signup for the provider type, and the view moves to the splash screen
     * once everything completes.
     */
    override fun continueSignUp(newUser: User, providerInfo: ProviderInfo) {
        addDisposable(initUser(newUser)
                .flatMap { user ->
                    signInToFirebase(user, providerInfo)
                            .flatMap { accessToken ->
                                user.token = accessToken.token
                                userInteractor.createUser(user, providerInfo)
                            }
                }
                .flatMap { createUserResponse -> sessionManager.setUserAsync(createUserResponse.user) }
                .flatMapCompletable { unused -> sessionManager.loadSession() }
                .concatWith(telemetry.trackSignupAsync(providerInfo.providerType))
                .subscribeWith(object : WorkerDisposableCompletableObserver(view, true) {
                    override fun onComplete() {
                        super.onComplete()
                        view.goToSplash()
                    }
                }))
    }


    /**
     * Only results carrying the Facebook login request code go to its callback manager; all other
     * results are ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            facebookAuthInteractor.callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Only the Facebook picture URL is used; an error shows a snackbar naming Facebook.
     */
    override fun retrieveFromFacebook() {
        addDisposable(facebookAuthInteractor.loginInternal(view.self)
                .subscribeWith(object : WorkerDisposableSingleObserver<FacebookUser>(view, true, false) {
                    override fun onError(e: Throwable) {
                        super.onError(e)

                        view.showSnackbarError(ResourceHelper.getFormattedStringById(R.string.retrieving_from_provider_error, "Facebook"))
                    }

                    override fun onSuccess(facebookUser: FacebookUser) {
                        super.onSuccess(facebookUser)

                        view.setPhotoUrl(facebookUser.pictureUrl)
                    }
                }))
    }


    /**
     * Logs out of LinkedIn first, and andThen subscribes to retrievePhoto only after logout
     * completes. A failure in either step shows the LinkedIn error snackbar.
     */
    override fun retrieveFromLinkedIn() {
        addDisposable(linkedInAuthInteractor.logout()
                .andThen(linkedInAuthInteractor.retrievePhoto())
                .subscribeWith(object : WorkerDisposableSingleObserver<String>(view, true, false) {
                    override fun onError(e: Throwable) {
                        super.onError(e)

                        view.showSnackbarError(ResourceHelper.getFormattedStringById(R.string.retrieving_from_provider_error, "LinkedIn"))
                    }

                    override fun onSuccess(pictureUrl: String) {
                        super.onSuccess(pictureUrl)

                        view.setPhotoUrl(pictureUrl)
                    }
                }))
    }


    override fun takePhoto() {
        startPickerBuilder(1)
    }


    /**
     * Sends the merged profile, stores the server's returned user in the session and re-identifies
     * that user for telemetry. Only then does it reload the session. The view goes back only after
     * every step completes, and an error at any step stops the rest.
     */
    override fun update(newUser: User) {
        addDisposable(initUser(newUser)
                .flatMap { user ->
                    userInteractor.updateUser(user)
                }
                .flatMap { sessionManager.setUserAsync(it) }
                .flatMapCompletable { user ->
                    telemetry.identifyAsync(user)
                }
                .andThen(sessionManager.loadSession())
                .subscribeWith(object : WorkerDisposableCompletableObserver(view, true) {
                    override fun onComplete() {
                        super.onComplete()
                        view.goBack()
                    }
                }))
    }


    override fun attachView(view: UserInfoFragmentView?, compositeDisposable: CompositeDisposable?) {
        super.attachView(view, compositeDisposable)

        // Prefills the form from the session user, falling back to an empty form if loading fails.
        addDisposable(
                sessionManager.userAsync.subscribeWith(object : WorkerDisposableSingleObserver<User>(view, false, false) {
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        prepareView()
                    }

                    override fun onSuccess(user: User) {
                        super.onSuccess(user)

                        prepareView(user)
                    }
                }))

        // The Google client must come first, because setUpFacebookClient hands
        // firebaseAuthInteractor to the Facebook interactor.
        setUpGoogleClient()
        setUpFacebookClient()
    }
}
