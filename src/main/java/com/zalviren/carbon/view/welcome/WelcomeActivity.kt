/*
 * The welcome screen picks which sign-in controls to show from a string resource, checks the email
 * the user types, and hands each sign-in action to the presenter. The presenter then calls back
 * goToSplashPage, goToUserInfoPage or goToPasswordPage to move on. Dagger fills presenterWelcome
 * in initDagger, and initPresenter returns it, so injection has to happen before the base class
 * asks for the presenter. onCreate builds the layout once, while onResume checks Google Play
 * services and refocuses the email field on every resume. Google sign-in results come back through
 * onActivityResult and are passed on to presenterWelcome.
 */
package com.zalviren.carbon.view.welcome

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.model.entity.ProviderInfo
import com.zalviren.carbon.provider.enums.AuthMethod
import com.zalviren.carbon.provider.helper.EventHelper
import com.zalviren.carbon.view.splash.SplashScreenActivity
import com.zalviren.carbon.view.welcome.info.UserInfoFragment
import com.zalviren.carbon.view.welcome.password.PasswordFragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.textfield.TextInputLayout
import com.drarerex.frame.extension.hide
import com.drarerex.frame.extension.show
import com.drarerex.frame.provider.builder.AlertDialogBuilder
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.utils.EmailChecker
import com.drarerex.frame.provider.utils.InputLayoutErrorChecker
import com.drarerex.frame.provider.utils.KeyboardUtils
import com.drarerex.frame.provider.utils.TextUtilsFrame
import com.drarerex.frame.provider.widget.FrameTextInputEditText
import com.drarerex.frame.provider.widget.OnAsyncGetter
import com.drarerex.frame.view.activity.BaseActivity
import com.drarerex.frame.view.helper.MultiStateFrameLayout
import io.intercom.android.sdk.utilities.SimpleTextWatcher
import javax.inject.Inject

class WelcomeActivity : BaseActivity<WelcomeView, WelcomePresenter>(),
    WelcomeView {

    /**
     * Set only by the appComponent.inject call in initDagger; reading it earlier throws
     * UninitializedPropertyAccessException, which is why initPresenter must not run before
     * initDagger.
     */
    @Inject
    lateinit var presenterWelcome: WelcomePresenter

    /**
     * Shown as the email field's end icon once the address is valid; errorIcon is only used by the
     * full check in continueWithEmail.
     */
    @DrawableRes
    private val checkMarkIcon = R.drawable.ic_check
    @DrawableRes
    private val errorIcon = R.drawable.ic_input_error

    override fun initPresenter(): WelcomePresenter = presenterWelcome

    override fun initBaseView(): WelcomeActivity = this

    override fun initLayoutId(): Int = R.layout.activity_welcome

    override fun initMultiStateLayout(): MultiStateFrameLayout =
        findViewById(R.id.multiStateFrameLayoutWelcome)

    override fun initDagger() {
        super.initDagger()
        CarbonApp.getInstance().appComponent.inject(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        EventHelper.initAppLogoForWelcome(this, findViewById<ImageView>(R.id.imageAppLogo))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initView()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not only at creation, so the availability check is repeated after
        // the user comes back from the Play services dialog or another app.
        checkPlayServices()
        // authenticationMethod re-reads the resource on each access; only pure EMAIL mode focuses
        // the field, and EMAIL_AND_SOCIAL does not.
        if (authenticationMethod == AuthMethod.EMAIL) {
            findViewById<FrameTextInputEditText>(R.id.textInputEmail).requestFocus()
        }
    }

    private fun checkPlayServices() {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // The third argument is the request code for the resolution; cancelling the dialog
                // shows a snackbar error and finishes the screen.
                val dialog =
                    googleApiAvailability.getErrorDialog(
                        this,
                        resultCode,
                        30
                    ) { finishActivityWithError(R.string.google_play_services_cancel_error) }
                // getErrorDialog may return null; in that case control falls through to the
                // non-cancelable alert below, as it does for errors the user cannot resolve.
                if (dialog != null) {
                    dialog.show()
                    return
                }
            }
            // No resolution dialog available: tell the user and close
            dialogManager.showDialog(
                AlertDialogBuilder()
                    .cancelable(false)
                    .message(R.string.google_play_services_device_not_supported_error)
                    .positiveButton(R.string.ok)
                    .positiveListener { _, _ -> finish() })
        }
    }

    private fun finishActivityWithError(@StringRes errorStringResId: Int) {
        showSnackbarError(errorStringResId)
        finishActivity()
    }

    /**
     * Initialize view depending on the configured authentication method
     */
    private fun initView() {
        // Any method not listed falls into the empty branch and leaves the layout exactly as
        // inflated, with no listeners attached.
        when (authenticationMethod) {
            AuthMethod.EMAIL_AND_SOCIAL -> initEmailAndSocialView()
            AuthMethod.EMAIL -> initEmailOnlyView()
            AuthMethod.SOCIAL -> initSocialOnlyView()
            AuthMethod.SSO -> initSsoOnlyView()
            else -> {
            }
        }
    }

    /**
     * Initialize email and social view
     */
    private fun initEmailAndSocialView() {
        initEmailInput()
        initSocialButtons()
    }

    /**
     * Initialize view: email only
     */
    private fun initEmailOnlyView() {
        hideSocialButtons()
        initEmailInput()
    }

    /**
     * Initialize view: social only
     */
    private fun initSocialOnlyView() {
        hideEmailInput()
        initSocialButtons()
    }

    /**
     * Initialize view: SSO only
     */
    private fun initSsoOnlyView() {
        hideSocialButtons()
        hideEmailInput()

        // The SSO button is made visible only in this mode.
        val btnSso: TextView = findViewById(R.id.btnSso)
        show(btnSso)
        btnSso.setOnClickListener {
            presenter.signInWithSso()
        }
    }

    private fun initEmailInput() {
        val textInputEmail: FrameTextInputEditText = findViewById(R.id.textInputEmail)
        textInputEmail.setInputChecker(
            object : OnAsyncGetter<Boolean, String> {
                // Runs on the typed text: Continue is enabled for any non-empty text, even an
                // invalid address, and the returned flag only decides whether the check mark
                // shows. Real validation happens in continueWithEmail.
                override fun onGet(input: String): Boolean {
                    val isValid = EmailChecker.isValidEmail(input)
                    findViewById<Button>(R.id.btnContinue).isEnabled =
                        TextUtilsFrame.isNotEmpty(input)
                    return isValid
                }
            },
            checkMarkIcon,
            findViewById<TextInputLayout>(R.id.textInputLayoutEmail)
        )
        textInputEmail.setOnEditorActionListener { _, actionId, event ->
            when (actionId) {
                // Enter on a hardware keyboard reports IME_NULL, which equals
                // IME_ACTION_UNSPECIFIED, so both it and Done submit, on key down only.
                EditorInfo.IME_ACTION_UNSPECIFIED,
                EditorInfo.IME_ACTION_DONE -> {
                    // Soft keyboard actions arrive with a null event. A hardware Enter reports
                    // both key down and key up, so filtering to ACTION_DOWN starts a single
                    // sign-in; returning true consumes the key-up as well.
                    if (event == null || event.action == KeyEvent.ACTION_DOWN) continueWithEmail()
                    true
                }
                else -> false
            }
        }
        textInputEmail.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(text, start, before, count)
                // Each edit clears the icon and error left by the previous check, so a stale check
                // mark or error message never stays on changed text.
                findViewById<TextInputLayout>(R.id.textInputLayoutEmail).endIconDrawable = null
                findViewById<TextInputLayout>(R.id.textInputLayoutEmail).error = null
            }
        })
        findViewById<Button>(R.id.btnContinue).setOnClickListener {
            continueWithEmail()
        }
    }

    private fun initSocialButtons() {
        val btnFacebook: TextView = findViewById(R.id.btnFacebook)
        btnFacebook.setOnClickListener {
            presenter.signInWithFacebook()
        }
        // The provider name is filled into the shared continue_with format string; the same
        // pattern is used for LinkedIn and Google below.
        btnFacebook.text = ResourceHelper.getFormattedString(R.string.continue_with, "Facebook")

        val btnLinkedin: TextView = findViewById(R.id.btnLinkedin)
        btnLinkedin.setOnClickListener {
            presenter.signInWithLinkedIn()
        }
        btnLinkedin.text = ResourceHelper.getFormattedString(R.string.continue_with, "LinkedIn")

        val btnGoogle: TextView = findViewById(R.id.btnGoogle)
        btnGoogle.setOnClickListener {
            // 9001: request code of the Google sign-in result
            startActivityForResult(presenter.getGoogleSignInIntent(), 9001)
        }
        btnGoogle.text = ResourceHelper.getFormattedString(R.string.continue_with, "Google")
    }

    private fun hideEmailInput() {
        hide(findViewById<TextInputLayout>(R.id.textInputLayoutEmail))
        hide(findViewById<Button>(R.id.btnContinue))
    }

    private fun hideSocialButtons() {
        hide(findViewById<TextView>(R.id.btnFacebook))
        hide(findViewById<TextView>(R.id.btnGoogle))
        hide(findViewById<TextView>(R.id.btnLinkedin))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Google sign-in result started with request code 9001 arrives here; the presenter
        // receives every request code, unfiltered.
        presenterWelcome.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The back key first pops a fragment added by goToUserInfoPage or goToPasswordPage, and
        // only leaves the activity when popBackStack returns false.
        if (!popBackStack()) {
            super.onBackPressed()
        }
    }

    private fun continueWithEmail() {
        KeyboardUtils.hideKeyboard(this)

        val errorMsg = ResourceHelper.getString(R.string.valid_email_error)
        // Returns whether the layout's text passes EmailChecker; along the way it sets either the
        // check mark or the error message and errorIcon on the layout.
        val checkPresenter = InputLayoutErrorChecker.check(
            findViewById<TextInputLayout>(R.id.textInputLayoutEmail),
            errorMsg,
            checkMarkIcon,
            errorIcon,
            object : OnAsyncGetter<Boolean, String> {
                override fun onGet(input: String): Boolean = EmailChecker.isValidEmail(input)
            })
        if (checkPresenter) {
            // The email is read again from the edit text, because check only returns a Boolean.
            val email: String = findViewById<FrameTextInputEditText>(R.id.textInputEmail)
                .text
                .toString()
            presenter.signInWithEmail(email)
        }
    }

    /**
     * Computed on every access rather than cached. first throws NoSuchElementException when no
     * AuthMethod value equals the auth_method string, so an unmatched resource crashes initView
     * and onResume.
     */
    private val authenticationMethod: AuthMethod
        get() = ResourceHelper.getString(R.string.auth_method)
            .let { authMethod -> AuthMethod.values().first { it.value == authMethod } }

    override fun goToSplashPage() {
        // clearTask(true) is passed to the splash builder before starting it from this activity.
        SplashScreenActivity.Builder()
            .clearTask(true)
            .start(this)
    }

    override fun goToUserInfoPage(providerInfo: ProviderInfo) {
        KeyboardUtils.hideKeyboard(this)

        // The fragment is placed into frameWelcomeOuter on top of the welcome layout, and back
        // navigation pops it through onBackPressed.
        addFragment(
            R.id.frameWelcomeOuter,
            UserInfoFragment.Builder()
                .providerInfo(providerInfo)
                .formMode(1)
                .build()
        )
    }

    override fun goToPasswordPage(isSignUp: Boolean) {
        KeyboardUtils.hideKeyboard(this)

        // The email is taken from the field at navigation time, so it is the text that passed
        // continueWithEmail unless it was edited before the presenter called back.
        addFragment(
            R.id.frameWelcomeOuter,
            PasswordFragment.Builder()
                .isSignUp(isSignUp)
                .email(
                    findViewById<FrameTextInputEditText>(R.id.textInputEmail)
                        .text
                        .toString()
                )
                .build()
        )
    }

    /**
     * Only supplies the activity class; how the activity is started is left to
     * BaseActivity.CoreBuilder.
     */
    class Builder : BaseActivity.CoreBuilder<Builder, WelcomeActivity>() {
        override fun initClass(): Class<WelcomeActivity> = WelcomeActivity::class.java
    }
}
