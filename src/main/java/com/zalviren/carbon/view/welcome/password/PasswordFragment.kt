/*
 * Shows the email handed in by the Builder and sends what the user types as a FirebaseEmailEvent
 * on the event bus, so the fragment itself never signs anyone in. The action button is enabled
 * only while the password field holds text, and a click first hides the keyboard and then posts
 * the email, the typed password and the sign-up flag. In sign-up mode the title and button use
 * sign-up wording and the forgot-password link is hidden. Otherwise the link asks the auth
 * interactor to send a reset email and shows an info dialog when that completes. The two fields
 * are set by Builder.build and written back through willSaveVariables after recreation.
 */
package com.zalviren.carbon.view.welcome.password

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.textfield.TextInputEditText
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.model.event.FirebaseEmailEvent
import com.drarerex.frame.extension.hide
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.utils.KeyboardUtils
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver
import com.drarerex.frame.view.base.BasePresenterImpl
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView
import com.drarerex.frame.view.fragment.toolbar.SimpleToolbarFragment
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.widget.OnAsyncSetter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The password page for the typed email: it signs in an existing account or starts a sign-up,
 * which the welcome presenter receives as a FirebaseEmailEvent; an existing account can ask for a
 * password reset email.
 */
class PasswordFragment :
    SimpleToolbarFragment<BaseToolbarFragmentView, BaseToolbarFragmentPresenter<BaseToolbarFragmentView>>() {

    /**
     * Stays empty unless the Builder sets it. It is shown on screen, sent in the event and used
     * for the reset request.
     */
    private var email: String = ""
    /**
     * Chooses between sign-up and sign-in wording, and hides the forgot-password link when true.
     */
    private var isSignUp: Boolean = false
    /**
     * Holds the reset-password subscription, so the request can be dropped together with the view.
     */
    private val disposables = CompositeDisposable()

    override fun initLayoutId(): Int = R.layout.fragment_password

    /**
     * Read when the toolbar is set up, so isSignUp must already hold the built or restored value
     * by then.
     */
    override fun initToolbarTitle(): String =
        ResourceHelper.getString(if (isSignUp) R.string.sign_up else R.string.sign_in)

    override fun onNavigationClick() {
        super.onNavigationClick()
        activityBackPress()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.textPasswordEmail).text = email
        val textInputPassword: TextInputEditText = view.findViewById(R.id.textInputPassword)
        val btnPassword: Button = view.findViewById(R.id.btnPassword)
        btnPassword.setText(if (isSignUp) R.string.sign_up else R.string.sign_in)
        // Runs only after an edit, so before any typing the button keeps the state the layout
        // gives it; clearing the field disables it again.
        textInputPassword.doAfterTextChanged { btnPassword.isEnabled = !it.isNullOrEmpty() }
        btnPassword.setOnClickListener {
            KeyboardUtils.hideKeyboard(baseActivity)
            // The password is read at click time, and whatever subscribes to FirebaseEmailEvent
            // decides between sign-in and sign-up from the third argument.
            BasePresenterImpl.getEventBusManager()
                .post(FirebaseEmailEvent(email, textInputPassword.text.toString(), isSignUp))
        }

        val btnForgotPassword: TextView = view.findViewById(R.id.btnForgotPassword)
        // Only the visibility changes; the click listener below is attached in both modes.
        if (isSignUp) {
            hide(btnForgotPassword)
        }
        btnForgotPassword.setOnClickListener { resetPassword() }
    }

    private fun resetPassword() {
        // The result is switched to the main thread because onComplete opens a dialog.
        disposables.add(CarbonApp.getInstance().appComponent.firebaseAuthInteractor()
            .resetPassword(email)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : WorkerDisposableCompletableObserver(this, true) {
                override fun onComplete() {
                    super.onComplete()
                    // The message is formatted with the email, so it names the address the reset
                    // was sent to.
                    showInfoDialog(ResourceHelper.getFormattedString(R.string.reset_password_sent_message, email))
                }
            }))
    }

    /**
     * clear disposes the pending reset but, unlike dispose, leaves the CompositeDisposable usable
     * for a view created later on the same fragment.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /** What the builder set comes back when the system recreates this screen. */
    override fun willSaveVariables(): MutableList<VariableHolder> = super.willSaveVariables().apply {
        // Each holder pairs the current value with a setter that casts the restored value back to
        // its type.
        add(VariableHolder(email, OnAsyncSetter { email = it as String }))
        add(VariableHolder(isSignUp, OnAsyncSetter { isSignUp = it as Boolean }))
    }

    class Builder : CoreBuilder<Builder, PasswordFragment>() {
        private var email: String = ""
        private var isSignUp: Boolean = false

        fun email(email: String) = apply { this.email = email }

        fun isSignUp(isSignUp: Boolean) = apply { this.isSignUp = isSignUp }

        /**
         * super.build creates the instance and the builder's values are copied in right after,
         * before anyone else gets the fragment.
         */
        override fun build(): PasswordFragment = super.build().apply {
            this.email = this@Builder.email
            this.isSignUp = this@Builder.isSignUp
        }

        override fun initClass() = PasswordFragment::class.java
    }
}
