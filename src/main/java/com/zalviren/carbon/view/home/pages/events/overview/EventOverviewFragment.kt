/*
 * The Builder copies the event, its id and the community and joined flags into a new fragment, and
 * willSaveVariables keeps them across recreation. Every network call goes through the
 * EventInteractor of the home controller component, is observed on the main thread and is held in
 * one CompositeDisposable that is cleared with the view. Joining takes three steps:
 * preCheckEventCodeDialog must complete before the code dialog appears, then the typed code goes
 * to joinEvent, and a successful join chains into loadEventCompletely. Any failure ends in
 * showError.
 */
package com.zalviren.carbon.view.home.pages.events.overview

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.dagger.controller.home.events.preview.EventsSubComponent
import com.zalviren.carbon.model.entity.Description
import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.model.event.OpenEventLandingInHomeActivityEvent
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor
import com.zalviren.carbon.view.home.HomeActivity
import com.zalviren.carbon.view.home.pages.events.eventcode.dialog.EventCodeDialogFragment
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.utils.exception.OnPurposeException
import com.drarerex.frame.provider.widget.OnAsyncSetter
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.base.BasePresenterImpl
import com.drarerex.frame.view.fragment.BaseFragment
import com.drarerex.frame.view.fragment.BaseFragmentPresenter
import com.drarerex.frame.view.fragment.BaseFragmentView
import com.drarerex.frame.view.helper.MultiStateFrameLayout
import com.drarerex.frame.model.VariableHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * An event found by code or picked from a list, before the user joins it: its name, Join (the
 * event code dialog, then the event is loaded completely with its progress and entered) and a
 * request to the planner. Opened from a joined event's landing (joined), it shows the event's
 * description instead.
 */
class EventOverviewFragment : BaseFragment<BaseFragmentView, BaseFragmentPresenter>() {

    private var event: Event? = null
    /**
     * -1 until the Builder sets it. checkJoin and contactPlanner send this id, while join and the
     * description use event.
     */
    private var eventId: Long = -1
    private var isCommunity = false
    private var isJoined = false
    private var eventsSubComponent: EventsSubComponent? = null
    private val disposables = CompositeDisposable()

    /**
     * The getter runs on each access, so the interactor is looked up every time rather than stored
     * in the fragment.
     */
    private val eventInteractor: EventInteractor
        get() = HomeActivity.getHomeControllerComponent().eventInteractor()

    override fun initLayoutId(): Int = R.layout.fragment_event_overview

    override fun initPresenter(): BaseFragmentPresenter? = null

    override fun initBaseView(): BaseFragmentView = this

    override fun initMultiStateLayout(): MultiStateFrameLayout = requireView().findViewById(R.id.multiStateFrameLayoutOverview)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an event, the name is left empty.
        view.findViewById<TextView>(R.id.textEventName).text = event?.name
        view.findViewById<Button>(R.id.btnJoin).setOnClickListener { checkJoin() }
        view.findViewById<Button>(R.id.btnContactPlanner).setOnClickListener { contactPlanner() }
        // A joined event shows no Join button, no planner email and no planner button, and its
        // description is fetched only when the event object is present.
        if (isJoined) {
            for (id in intArrayOf(R.id.btnJoin, R.id.textInputPlannerEmail, R.id.btnContactPlanner)) view.findViewById<View>(id).visibility = View.GONE
            event?.let { showOverview(it) }
        }
    }

    /** The description is HTML. */
    private fun showOverview(event: Event) {
        // A null overview becomes an empty string, and FROM_HTML_MODE_COMPACT separates block
        // elements with single line breaks.
        disposables.add(eventInteractor.getEventOverview(event)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<Description>(this, true) {
                    override fun onSuccess(result: Description) {
                        super.onSuccess(result)
                        requireView().findViewById<TextView>(R.id.textEventDescription).text =
                                HtmlCompat.fromHtml(result.overview ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        showError(e)
                    }
                }))
    }

    override fun onDestroyView() {
        // Unlike dispose, clear leaves the container usable, so calls made after the view is
        // recreated can still be added. Clearing also cancels pending work whose callbacks would
        // call requireView on a view that no longer exists.
        disposables.clear()
        super.onDestroyView()
    }

    /** The attempt limiter is asked first; only then may a code be typed. */
    private fun checkJoin() {
        // The dialog appears only if this check completes; on an error, showError runs and no
        // dialog is shown.
        disposables.add(eventInteractor.preCheckEventCodeDialog(eventId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableCompletableObserver(this, true) {
                    override fun onComplete() {
                        super.onComplete()
                        // isCommunity is passed to the dialog, and the typed code comes back
                        // through onJoinClicked to join. The dialog is shown on the child fragment
                        // manager under the tag eventCode.
                        EventCodeDialogFragment.Builder()
                                .isCommunity(isCommunity)
                                .joinButtonListener(object : EventCodeDialogFragment.JoinButtonListener {
                                    override fun onJoinClicked(joinCode: String) = join(joinCode)
                                })
                                .build()
                                .show(childFragmentManager, "eventCode")
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        showError(e)
                    }
                }))
    }

    private fun join(code: String) {
        // Without an event object, nothing is sent.
        val event = event ?: return
        val progressText = requireView().findViewById<TextView>(R.id.textProgress)
        disposables.add(eventInteractor.joinEvent(event, code)
                .flatMap {
                    eventInteractor.loadEventCompletely(event.id, OnAsyncSetter { progress ->
                        runOnMainThread { progressText.text = getString(R.string.event_loading_progress, progress.done, progress.total) }
                    })
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<Event>(this, true) {
                    override fun onSuccess(result: Event) {
                        super.onSuccess(result)
                        // The steps run in this order: the join is reported to telemetry with the
                        // loaded event's id, this fragment removes itself, and the bus asks the
                        // home activity to open that event's landing.
                        CarbonApp.getInstance().appComponent.carbonTelemetryListener().trackEventJoin(result.id)
                        removeSelf()
                        BasePresenterImpl.getEventBusManager().post(OpenEventLandingInHomeActivityEvent(result.id))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        showError(e)
                    }
                }))
    }

    private fun contactPlanner() {
        // The email is read as typed and sent with eventId as it stands.
        val email = requireView().findViewById<TextView>(R.id.textInputPlannerEmail).text.toString()
        disposables.add(eventInteractor.contactPlanner(eventId, email)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableCompletableObserver(this, true) {
                    override fun onComplete() {
                        super.onComplete()
                        showToast(R.string.contact_planner_sent)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        showError(e)
                    }
                }))
    }

    private fun showError(e: Throwable) {
        // An OnPurposeException with a title becomes an info dialog, with an empty body if it has
        // no message. Any other error becomes a snackbar showing its message, or the
        // please_try_again text when the message is null.
        if (e is OnPurposeException && e.title != null) {
            showInfoDialog(e.title, e.message ?: "")
        } else {
            showSnackbarError(e.message ?: ResourceHelper.getString(R.string.please_try_again))
        }
    }

    /** What the builder set comes back when the system recreates this screen. */
    override fun willSaveVariables(): MutableList<VariableHolder> = super.willSaveVariables().apply {
        // Each setter casts the restored value back to its own type.
        add(VariableHolder(event, OnAsyncSetter { event = it as Event }))
        add(VariableHolder(eventId, OnAsyncSetter { eventId = it as Long }))
        add(VariableHolder(isCommunity, OnAsyncSetter { isCommunity = it as Boolean }))
        add(VariableHolder(isJoined, OnAsyncSetter { isJoined = it as Boolean }))
    }

    class Builder : BaseFragment.CoreBuilder<Builder, EventOverviewFragment>() {
        private var event: Event? = null
        private var eventId: Long = -1
        private var isCommunity = false
        private var isJoined = false
        private var eventsSubComponent: EventsSubComponent? = null

        override fun initClass(): Class<EventOverviewFragment> = EventOverviewFragment::class.java

        fun event(event: Event): Builder { this.event = event; return this }

        fun eventId(eventId: Long): Builder { this.eventId = eventId; return this }

        fun isCommunity(isCommunity: Boolean): Builder { this.isCommunity = isCommunity; return this }

        fun joined(isJoined: Boolean): Builder { this.isJoined = isJoined; return this }

        fun eventsSubComponent(eventsSubComponent: EventsSubComponent): Builder { this.eventsSubComponent = eventsSubComponent; return this }

        /**
         * Each value goes straight onto the new fragment, and any value not set keeps its default:
         * no event, an id of -1 and both flags false.
         */
        override fun build(): EventOverviewFragment {
            val fragment = super.build()
            fragment.event = event
            fragment.eventId = eventId
            fragment.isCommunity = isCommunity
            fragment.isJoined = isJoined
            fragment.eventsSubComponent = eventsSubComponent
            return fragment
        }
    }
}
