/*
 * Shows a dialog of reminder buttons, lets the user pick one and reports the pick to a listener
 * after a short delay. The Builder copies the offered options, the current option and the listener
 * straight onto the new fragment. onViewCreated then closes the dialog if there is no option list;
 * otherwise initViews shows the matching buttons and checks the current one. A tap goes through
 * executeClick, which locks the buttons and, half a second later, calls retrieveReminderOption to
 * dismiss and notify. willSaveVariables adds the option list to the saved state.
 */
package com.zalviren.carbon.view.home.pages.events.reminder.dialog

import android.os.Bundle
import android.view.View
import com.zalviren.carbon.R
import com.zalviren.carbon.provider.enums.ReminderOption
import com.zalviren.carbon.provider.widget.ReminderButton
import com.drarerex.frame.extension.hide
import com.drarerex.frame.extension.show
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.widget.FrameCompletableObserver
import com.drarerex.frame.provider.widget.OnAsyncSetter
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragment
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragmentPresenter
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragmentView
import com.drarerex.frame.view.fragment.dialog.SimpleDialogFragment
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_dialog_reminder.*
import java.util.concurrent.TimeUnit

class SessionReminderDialogFragment : SimpleDialogFragment<BaseDialogFragmentView, BaseDialogFragmentPresenter<BaseDialogFragmentView>?>() {

    /**
     * Set only by Builder.build; when it is null, a pick still dismisses the dialog but is
     * reported to no one.
     */
    private var reminderSelectionListener: ReminderSelectionListener? = null
    /**
     * Decides which duration buttons appear; null makes the dialog close itself as soon as its
     * view is created.
     */
    private var reminderOptions: List<ReminderOption>? = null
    /**
     * The option shown checked on open; null also makes the dialog non-cancelable, and tapping
     * this same option dismisses at once.
     */
    private var currentReminderOption: ReminderOption? = null

    override fun initLayoutId(): Int {
        return R.layout.fragment_dialog_reminder
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing list, whether never given to the builder or cleared on restore because the
        // saved list held foreign items, leaves nothing to show, so the dialog closes instead.
        if (reminderOptions == null) {
            Logger.log(TAG, "onViewCreated: reminderOptions is null: $reminderOptions")
            dismiss()
            return
        }

        initViews(reminderOptions!!, currentReminderOption)
    }

    /**
     * Called before the delayed callback is scheduled, so more taps during the 500 ms wait cannot
     * queue a second selection.
     */
    private fun disableAll() {
        btnFifteenMinutes.isEnabled = false
        btnThirtyMinutes.isEnabled = false
        btnSixtyMinutes.isEnabled = false
        btnNoReminder.isEnabled = false
    }

    private fun executeClick(option: ReminderOption) {
        disableAll()
        // Tapping the option that is already current starts dismissing at once; the lines below
        // still run and the delayed callback is still scheduled.
        if (currentReminderOption == option) {
            dismissAllowingStateLoss()
        }
        // Unchecks every button except the tapped one, so at most one stays checked; the tapped
        // button's own state is left as the widget set it.
        if (option !== ReminderOption.FIFTEEN_MIN) btnFifteenMinutes.isChecked = false
        if (option !== ReminderOption.THIRTY_MIN) btnThirtyMinutes.isChecked = false
        if (option !== ReminderOption.SIXTY_MIN) btnSixtyMinutes.isChecked = false
        if (option !== ReminderOption.NO_REMINDER) btnNoReminder.isChecked = false
        // Waits 500 ms on the main thread, so the new check state is visible before the dialog
        // closes and the listener runs; the subscription is registered through addDisposable.
        addDisposable(Completable.timer(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeWith(object : FrameCompletableObserver() {
                    override fun onComplete() {
                        super.onComplete()
                        retrieveReminderOption(option)
                    }
                }))
    }

    private fun initButton(button: ReminderButton, isVisible: Boolean) {
        if (isVisible) show(button) else hide(button)
    }

    /**
     * The no-reminder button is never hidden here; only the three duration buttons follow the
     * list. For example, [THIRTY_MIN, NO_REMINDER] leaves the 15 and 60 minute buttons hidden.
     */
    private fun initViews(reminderOptions: List<ReminderOption>, currentReminderOption: ReminderOption?) {
        // Set buttons visibility
        initButton(btnFifteenMinutes, reminderOptions.contains(ReminderOption.FIFTEEN_MIN))
        initButton(btnThirtyMinutes, reminderOptions.contains(ReminderOption.THIRTY_MIN))
        initButton(btnSixtyMinutes, reminderOptions.contains(ReminderOption.SIXTY_MIN))

        // Setup click listeners
        btnFifteenMinutes.setOnClickListener { executeClick(ReminderOption.FIFTEEN_MIN) }
        btnThirtyMinutes.setOnClickListener { executeClick(ReminderOption.THIRTY_MIN) }
        btnSixtyMinutes.setOnClickListener { executeClick(ReminderOption.SIXTY_MIN) }
        btnNoReminder.setOnClickListener { executeClick(ReminderOption.NO_REMINDER) }

        // Set current reminder option state
        if (currentReminderOption != null) {
            when (currentReminderOption) {
                ReminderOption.FIFTEEN_MIN -> btnFifteenMinutes.isChecked = true
                ReminderOption.THIRTY_MIN -> btnThirtyMinutes.isChecked = true
                ReminderOption.SIXTY_MIN -> btnSixtyMinutes.isChecked = true
                ReminderOption.NO_REMINDER -> btnNoReminder.isChecked = true
            }
            isCancelable = true
        } else {
            isCancelable = false
        }
    }

    /**
     * Dismisses before notifying, so the dialog is closing even if the listener throws; any
     * exception from the listener is logged, not passed on.
     */
    fun retrieveReminderOption(option: ReminderOption) {
        dismissAllowingStateLoss()
        try {
            reminderSelectionListener?.onReminderSelect(option)
        } catch (e: Exception) {
            Logger.e(TAG, "retrieveReminderOption: ", e)
        }
    }

    /**
     * Holds the values until build, which assigns them directly to the instance that the base
     * builder returns rather than through fragment arguments.
     */
    class Builder : BaseDialogFragment.CoreBuilder<Builder, SessionReminderDialogFragment>() {

        private var reminderSelectionListener: ReminderSelectionListener? = null
        private var reminderOptions: List<ReminderOption>? = null
        private var currentReminderOption: ReminderOption? = null

        override fun initClass(): Class<SessionReminderDialogFragment> {
            return SessionReminderDialogFragment::class.java
        }

        fun reminderSelectionListener(reminderSelectionListener: ReminderSelectionListener): Builder {
            this.reminderSelectionListener = reminderSelectionListener
            return this
        }

        fun setReminderOptions(reminderOptions: List<ReminderOption>): Builder {
            this.reminderOptions = reminderOptions
            return this
        }

        fun currentReminderOption(reminderOption: ReminderOption): Builder {
            this.currentReminderOption = reminderOption
            return this
        }

        override fun build(): SessionReminderDialogFragment {
            val instance = super.build()

            instance.reminderOptions = reminderOptions
            instance.reminderSelectionListener = reminderSelectionListener
            instance.currentReminderOption = currentReminderOption

            return instance
        }
    }

    /**
     * Implemented by the caller to receive the chosen option, NO_REMINDER included.
     */
    interface ReminderSelectionListener {
        fun onReminderSelect(reminderOption: ReminderOption)
    }

    /**
     * On restore, a List is kept only if every element is a ReminderOption. For example, a list of
     * 3 ReminderOptions is kept, but if one item is something else, filterIsInstance returns 2,
     * the sizes differ and the field becomes null. Input that is not a List leaves the field
     * unchanged.
     */
    override fun willSaveVariables(): MutableList<VariableHolder> {
        val variableList = super.willSaveVariables()
        variableList.add(VariableHolder(reminderOptions, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                if (input is List<*>) {
                    val filteredObjects = input.filterIsInstance<ReminderOption>()
                    reminderOptions = if (filteredObjects.size == input.size) {
                        filteredObjects
                    } else {
                        null
                    }
                }
            }
        }))
        return variableList
    }
}
