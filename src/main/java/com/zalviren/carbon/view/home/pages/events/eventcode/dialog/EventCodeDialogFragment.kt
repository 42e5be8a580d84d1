/*
 * Dialog that asks for an access code and hands it to a caller-supplied listener. The Builder
 * stores the community flag and the listener, then copies them onto the fragment in build(). Once
 * the view exists, onViewCreated runs initViews to wire the description, the buttons and the input
 * field. Submit is enabled only while the field has text, and the keyboard Done action also
 * triggers join. join closes the dialog, reads the code and passes it to the listener, logging any
 * exception the listener throws.
 */
package com.zalviren.carbon.view.home.pages.events.eventcode.dialog

import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView

import com.zalviren.carbon.R
import com.google.android.material.textfield.TextInputEditText
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.utils.TextUtilsFrame
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragment
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragmentPresenter
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragmentView
import com.drarerex.frame.view.fragment.dialog.SimpleDialogFragment

import io.intercom.android.sdk.utilities.SimpleTextWatcher

class EventCodeDialogFragment : SimpleDialogFragment<BaseDialogFragmentView, BaseDialogFragmentPresenter<BaseDialogFragmentView>>() {
    /**
     * Picks between the plain and the community description text; only Builder.build sets it.
     */
    private var isCommunity = false
    /**
     * When this is null, join only dismisses the dialog.
     */
    private var joinButtonListener: JoinButtonListener? = null

    private fun initViews() {
        val eventCodeDescription = this.requireView().findViewById<TextView>(R.id.textDescription)
        eventCodeDescription.text = ResourceHelper.getString(if (isCommunity) R.string.access_code_description_with_community else R.string.access_code_description)

        // Until the first text change, the submit button keeps whatever enabled state the layout
        // gives it.
        this.requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener({ v -> join() })
        this.requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener { v -> dismiss() }
        val textInputAccessCode = this.requireView().findViewById<TextInputEditText>(R.id.textInputAccessCode)
        textInputAccessCode.addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(text, start, before, count)
                // The qualified this@EventCodeDialogFragment is required because a bare this here
                // would refer to the anonymous watcher.
                this@EventCodeDialogFragment.requireView().findViewById<Button>(R.id.btnSubmit).isEnabled = TextUtilsFrame.hasText(text)
            }
        })
        textInputAccessCode.imeOptions = EditorInfo.IME_ACTION_DONE
        textInputAccessCode.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // actionId 0 is EditorInfo.IME_NULL, which a hardware Enter key sends along with a
                // KeyEvent for both down and up. Only the down event, or a null event from the
                // soft keyboard's Done, triggers join, so each press joins once. Returning true
                // consumes the action even when the field is empty, so the editor's default
                // handling does not run.
                if (actionId == 0 || actionId == EditorInfo.IME_ACTION_DONE) {
                    if ((event == null || event.action == KeyEvent.ACTION_DOWN) && TextUtilsFrame.hasText(v.text)) {
                        join()
                    }
                    return true
                }

                return false
            }
        })
        // Assigning the array replaces any filters from the layout; AllCaps turns typed and pasted
        // letters into upper case, so the listener receives an upper-case code.
        textInputAccessCode.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
    }

    private fun join() {
        // The dialog is dismissed before the code is read and before the listener runs, so it
        // closes whether or not the listener throws.
        dismissAllowingStateLoss()

        val joinCode = this.requireView().findViewById<TextInputEditText>(R.id.textInputAccessCode).text.toString()
        try {
            // Exceptions from the listener are logged and swallowed and never reach the click
            // handler.
            joinButtonListener?.onJoinClicked(joinCode)
        } catch (e: Exception) {
            Logger.e(TAG, "join: ", e)
        }

    }

    override fun initDialogStyle(): Int {
        return R.style.CarbonDialogFragmentStyle
    }

    override fun initLayoutId(): Int {
        return R.layout.fragment_dialog_access_code
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
    }

    /**
     * Callback that receives the code exactly as it stands in the field.
     */
    interface JoinButtonListener {
        fun onJoinClicked(joinCode: String)
    }

    class Builder : BaseDialogFragment.CoreBuilder<Builder, EventCodeDialogFragment>() {
        private var isCommunity = false
        private var joinButtonListener: JoinButtonListener? = null

        fun isCommunity(isCommunity: Boolean): Builder {
            this.isCommunity = isCommunity
            return this
        }

        fun joinButtonListener(joinButtonListener: JoinButtonListener): Builder {
            this.joinButtonListener = joinButtonListener
            return this
        }

        /**
         * The values are copied only after super.build() creates the instance.
         */
        override fun build(): EventCodeDialogFragment {
            val eventCodeDialogFragment = super.build()

            eventCodeDialogFragment.isCommunity = isCommunity
            eventCodeDialogFragment.joinButtonListener = joinButtonListener

            return eventCodeDialogFragment
        }

        /**
         * Tells the base builder which fragment class to build.
         */
        override fun initClass(): Class<EventCodeDialogFragment> {
            return EventCodeDialogFragment::class.java
        }
    }
}
