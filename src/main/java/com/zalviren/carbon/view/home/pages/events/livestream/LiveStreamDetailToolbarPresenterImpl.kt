/*
 * Loads a live stream from the default Realm by id, shows it in the toolbar view and, on a first
 * load, may open it at once. fetchLiveStream has to run before the event handlers can act, because
 * it stores the id they match against. Event bus updates either refresh the shown stream or, when
 * the stream or its component is removed or hidden, show a toast and leave the screen. The
 * synchronized methods share the presenter's lock, so handleLiveStream can call openLiveStream
 * while already holding it.
 */
package com.zalviren.carbon.view.home.pages.events.livestream

import android.util.Log
import androidx.annotation.StringRes
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.LiveStream
import com.zalviren.carbon.model.event.UpdateComponentEvent
import com.zalviren.carbon.model.event.UpdateLiveStreamEvent
import com.zalviren.carbon.provider.helper.SessionHelper
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.google.common.eventbus.Subscribe
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.manager.OpenUriProvider
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl
import io.reactivex.Single
import io.realm.Realm

class LiveStreamDetailToolbarPresenterImpl(private val openUriProvider: OpenUriProvider,
                                           private val telemetry: CarbonTelemetryListener)
    : BaseToolbarFragmentPresenterImpl<LiveStreamDetailToolbarView>(), LiveStreamDetailToolbarPresenter {

    /**
     * Id of the stream last requested by fetchLiveStream. It stays null until then, so both event
     * handlers ignore every event that arrives before the first fetch.
     */
    private var liveStreamId: Long? = null

    /**
     * Whether the next loaded stream may be opened automatically. handleLiveStream clears it after
     * a load, so later loads and updates only refresh the view.
     */
    private var isFirst: Boolean = true

    /**
     * Always refreshes the view, but opens the stream only on the first load. Because && binds
     * tighter than ||, the condition reads as "player type matches, or all four tabs are
     * inactive". For example, a stream with chat active but a matching provider type still opens.
     */
    @Synchronized
    private fun handleLiveStream(liveStream: LiveStream) {
        view.updateLiveStreamDetail(liveStream)

        if (isFirst) {
            isFirst = false

            // Open the stream right away for the Amazon player or when no in-app tabs are active
            if (SessionHelper.isAmazonPlayerType(liveStream.providerTypeOfStream) ||
                !liveStream.isChatActive && !liveStream.isQandAActive && !liveStream.isPollActive && !liveStream.isCustomTabActive) {

                openLiveStream(liveStream)
            }
        }
    }

    /**
     * Shows the given message, then leaves the screen through the delayed back press.
     */
    @Synchronized
    private fun kickUser(@StringRes messageRes: Int) {
        view.showToast(messageRes)
        activityBackPressDelayed()
    }

    /**
     * The id and first flag are stored before subscribing, so events that arrive during the load
     * are already matched against this stream.
     */
    override fun fetchLiveStream(eventId: Long, liveStreamId: Long, inputIsFirst: Boolean) {
        this.liveStreamId = liveStreamId
        this.isFirst = inputIsFirst

        val fetchLiveStreamSingle = Single.create<LiveStream> { emitter ->
            Realm.getDefaultInstance().use { realm ->
                val liveStream = RealmInteractorImpl.getAndCopyFromRealmById(realm, LiveStream::class.java, liveStreamId)

                if (liveStream != null) {
                    emitter.onSuccess(liveStream)
                    // use still closes the Realm on this early return. The return also keeps
                    // onError below from firing after onSuccess.
                    return@create
                }
            }

            // Reached only when no stream exists for the id, after the Realm has been closed.
            emitter.onError(RuntimeException("Could not fetch liveStream with id: $liveStreamId"))
        }

        // The subscription is kept in the presenter's disposables. The loaded copy goes through
        // handleLiveStream, where the first-load flag is checked.
        addDisposable(fetchLiveStreamSingle.subscribeWith(object : WorkerDisposableSingleObserver<LiveStream>(view, true) {

            override fun onSuccess(liveStream: LiveStream) {
                super.onSuccess(liveStream)

                handleLiveStream(liveStream)
            }
        }))
    }

    @Subscribe
    @Synchronized
    internal fun handleUpdateComponentEvent(updateComponentEvent: UpdateComponentEvent) {
        Logger.log(TAG, "handleUpdateComponentEvent() called with: updateComponentEvent = $updateComponentEvent")

        // Before any fetch there is no stream to match, so the event is dropped.
        val liveStreamId = this.liveStreamId ?: return

        Realm.getDefaultInstance().use { realm ->
            val liveStream = RealmInteractorImpl.getAndCopyFromRealmById(realm, LiveStream::class.java, liveStreamId)

            // The stream is re-read from Realm to get its current componentId. The user is kicked
            // only when the event's component is that one and it was removed or hidden.
            if (liveStream != null && updateComponentEvent.`object` != null &&
                liveStream.componentId == updateComponentEvent.`object`!!.id &&
                (updateComponentEvent.isRemoved || updateComponentEvent.`object`!!.isHidden))
                kickUser(R.string.amazon_player_has_been_disabled)
        }
    }

    @Subscribe
    @Synchronized
    internal fun handleUpdateLiveStreamEvent(updateLiveStreamEvent: UpdateLiveStreamEvent) {
        Logger.log(TAG, "handleUpdateLiveStreamEvent() called with: updateLiveStreamEvent = $updateLiveStreamEvent")

        // A null liveStreamId never equals a non-null id, so events before the first fetch fall
        // through. A removal kicks the user. Any other update replaces the shown details but
        // leaves isFirst untouched, so it never opens the stream.
        if (updateLiveStreamEvent.`object` != null)
            if (updateLiveStreamEvent.`object`!!.id == liveStreamId)
                if (updateLiveStreamEvent.isRemoved)
                    kickUser(R.string.amazon_player_has_been_disabled)
                else
                    view.updateLiveStreamDetail(updateLiveStreamEvent.`object`!!)
    }

    @Synchronized
    override fun openLiveStream(liveStream: LiveStream) {
        // The click is tracked before the component check, so it is counted even when opening
        // fails.
        telemetry.trackLiveStreamClick(liveStream)

        // Without a component the stream is not opened, and the user gets a retry message instead.
        if (liveStream.component == null) {
            Log.e(TAG, "openLiveStream Could not fetch component with id: " + liveStream.componentId)
            view.showSnackbarError(R.string.please_try_again)
        } else {
            addDisposable(SessionHelper.openStreamItem(openUriProvider, liveStream)
                    .subscribeWith(object : WorkerDisposableCompletableObserver(view, true) {
                        // The view is tracked only after opening completes.
                        override fun onComplete() {
                            super.onComplete()
                            telemetry.trackLiveStreamView(liveStream)
                        }
                    }))
        }
    }
}
