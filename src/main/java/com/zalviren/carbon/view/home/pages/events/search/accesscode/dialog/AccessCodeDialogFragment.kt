/*
 * Shows a dialog where the user types an access code and hands it to an injected presenter, which
 * answers through the view methods this fragment implements. Dependencies come from a search
 * sub-component built lazily from an events sub-component, which in turn comes lazily from the
 * home controller component unless the Builder supplied one. Submitting hides the keyboard, clears
 * the old error and passes the upper-cased text on. A found event closes the dialog and opens its
 * overview in the parent container, reusing the same events sub-component.
 */
package com.zalviren.carbon.view.home.pages.events.search.accesscode.dialog

import android.os.Bundle
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import butterknife.BindView
import com.zalviren.carbon.R
import com.zalviren.carbon.dagger.controller.home.events.preview.EventsModule
import com.zalviren.carbon.dagger.controller.home.events.preview.EventsSubComponent
import com.zalviren.carbon.dagger.controller.home.events.search.SearchModule
import com.zalviren.carbon.dagger.controller.home.events.search.SearchSubComponent
import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.provider.helper.EventHelper
import com.zalviren.carbon.view.home.HomeActivity
import com.zalviren.carbon.view.home.pages.events.overview.EventOverviewFragment
import com.drarerex.frame.model.VariableHolder
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.utils.KeyboardUtils
import com.drarerex.frame.provider.utils.TextUtilsFrame
import com.drarerex.frame.provider.widget.OnAsyncSetter
import com.drarerex.frame.view.fragment.dialog.BaseDialogFragment
import com.drarerex.frame.view.helper.MultiStateFrameLayout
import io.intercom.android.sdk.utilities.SimpleTextWatcher
import kotlinx.android.synthetic.main.fragment_dialog_access_code.*
import javax.inject.Inject

class AccessCodeDialogFragment : BaseDialogFragment<AccessCodeDialogFragmentView, AccessCodeDialogFragmentPresenter>(), AccessCodeDialogFragmentView {

    /**
     * Filled by searchSubComponentNonNull.inject in initDagger and returned by initPresenter;
     * reading it before injection throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenterAccessCode: AccessCodeDialogFragmentPresenter

    /**
     * Chooses the description text; stays false unless the Builder sets it.
     */
    private var hasCommunity: Boolean = false

    private var eventsSubComponent: EventsSubComponent? = null
    private var searchSubComponent: SearchSubComponent? = null

    @BindView(R.id.multiStateFrameLayoutAccessCode)
    lateinit var multiStateFrameLayoutAccessCode: MultiStateFrameLayout

    /**
     * Creates the events sub-component on first use and caches it, so the search sub-component and
     * the opened overview share one instance; a Builder-supplied one is used as is.
     */
    private val eventsSubComponentNonNull: EventsSubComponent
        get() {
            if (eventsSubComponent == null)
                eventsSubComponent = HomeActivity.getHomeControllerComponent()
                        .createEventsSubComponent(EventsModule())
            return eventsSubComponent!!
        }

    /**
     * Built from eventsSubComponentNonNull, so the first call may also create the events
     * sub-component.
     */
    private val searchSubComponentNonNull: SearchSubComponent
        get() {
            if (searchSubComponent == null)
                searchSubComponent = eventsSubComponentNonNull.createSearchSubComponent(SearchModule())
            return searchSubComponent!!
        }

    override fun initPresenter(): AccessCodeDialogFragmentPresenter {
        return presenterAccessCode
    }

    override fun initBaseView(): AccessCodeDialogFragment {
        return this
    }

    override fun initDialogStyle(): Int {
        return R.style.CarbonDialogFragmentStyle
    }

    override fun initMultiStateLayout(): MultiStateFrameLayout {
        return multiStateFrameLayoutAccessCode
    }

    override fun initLayoutId(): Int {
        return R.layout.fragment_dialog_access_code
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun initDagger() {
        super.initDagger()
        searchSubComponentNonNull.inject(this)
    }

    private fun initViews() {
        textDescription.text = ResourceHelper.getString(
                if (hasCommunity)
                    R.string.access_code_description_with_community
                else
                    R.string.access_code_description
        )

        btnSubmit.setOnClickListener { checkValidity() }
        btnCancel.setOnClickListener { closeDialog() }

        textInputAccessCode.apply {
            addTextChangedListener(object : SimpleTextWatcher() {
                override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                    super.onTextChanged(text, start, before, count)
                    // Submit is enabled only while the field holds text.
                    btnSubmit.isEnabled = TextUtilsFrame.isNotEmpty(text)
                }
            })
            imeOptions = EditorInfo.IME_ACTION_DONE
            // IME_ACTION_DONE comes from the soft keyboard's Done key with a null event, and
            // IME_NULL comes from the Enter key with a KeyEvent. Only ACTION_DOWN submits, so one
            // key's down and up cannot submit twice; returning true marks the action handled.
            setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (event == null || event.action == KeyEvent.ACTION_DOWN) checkValidity()
                    return@setOnEditorActionListener true
                }
                false
            }
            // Replaces any existing input filters with one that upper-cases typed letters, so the
            // presenter receives the code in capitals.
            filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        }
    }

    /**
     * Reached from both the submit button and the keyboard action; the old error is cleared first,
     * so any error from showEditTextError belongs to this attempt.
     */
    private fun checkValidity() {
        KeyboardUtils.hideKeyboardForView(baseActivity, textInputAccessCode)
        textInputLayoutAccessCode.error = null
        presenterAccessCode.searchWithAccessCode(textInputAccessCode.text.toString())
    }

    /**
     * Closes the dialog before adding the overview, which receives the event, its id, whether it
     * is a community event and the cached events sub-component.
     */
    override fun openEventOverview(event: Event) {
        closeDialog()
        addFragmentToParent(parentBaseContainerId,
                EventOverviewFragment.Builder()
                        .event(event)
                        .eventId(event.id)
                        .isCommunity(EventHelper.isEventCommunity(event))
                        .eventsSubComponent(eventsSubComponentNonNull)
                        .build())
    }

    /**
     * Hides the keyboard first, since the field may still hold focus when the dialog goes.
     */
    override fun closeDialog() {
        KeyboardUtils.hideKeyboard(baseActivity)
        dismiss()
    }

    /**
     * Finishes the whole host activity, not only this dialog.
     */
    override fun closeParentScreen() {
        baseActivity.finishActivity()
    }

    /**
     * Stays under the field until the next submit clears it.
     */
    override fun showEditTextError(message: String) {
        textInputLayoutAccessCode.error = message
    }

    /**
     * Shown through dialogManager as a separate dialog rather than under the field.
     */
    override fun showCodeErrorForTimeout(title: String, message: String) {
        EventHelper.showCodeError(dialogManager, title, message)
    }

    /**
     * Values are copied onto the instance after the base builder creates it; any sub-component
     * left null is created lazily by the getters above.
     */
    class Builder : BaseDialogFragment.CoreBuilder<Builder, AccessCodeDialogFragment>() {

        private var hasCommunity: Boolean = false
        private var eventsSubComponent: EventsSubComponent? = null
        private var searchSubComponent: SearchSubComponent? = null

        override fun initClass(): Class<AccessCodeDialogFragment> {
            return AccessCodeDialogFragment::class.java
        }

        fun hasCommunity(hasCommunity: Boolean): Builder {
            this.hasCommunity = hasCommunity
            return this
        }

        fun eventsSubComponent(eventsSubComponent: EventsSubComponent): Builder {
            this.eventsSubComponent = eventsSubComponent
            return this
        }

        fun searchSubComponent(searchSubComponent: SearchSubComponent): Builder {
            this.searchSubComponent = searchSubComponent
            return this
        }

        override fun build(): AccessCodeDialogFragment {
            val instance = super.build()

            instance.hasCommunity = hasCommunity
            instance.eventsSubComponent = eventsSubComponent
            instance.searchSubComponent = searchSubComponent

            return instance
        }
    }

    /**
     * Only hasCommunity is saved here, and it is restored with a plain cast, so the saved value
     * must come back as a Boolean.
     */
    override fun willSaveVariables(): MutableList<VariableHolder> {
        val variableList = super.willSaveVariables()
        variableList.add(VariableHolder(hasCommunity, object : OnAsyncSetter<Any> {
            override fun onObjectResult(input: Any) {
                hasCommunity = input as Boolean
            }
        }))
        return variableList
    }
}
