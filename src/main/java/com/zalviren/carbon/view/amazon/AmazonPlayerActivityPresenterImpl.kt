/*
 * Shares the loaded stream and its component and event ids, which handleStreamItem sets once after
 * initFlow's Realm load. Watcher reporting, badge observation and page opening all read that state
 * and return early while it is unset. Badge listeners are kept by tool key, so each tool is
 * watched at most once, and all of them are removed when the view detaches for good. Methods
 * touching this state are synchronized because the minute pings run on RxJava's computation
 * scheduler while the view's calls come from elsewhere.
 */
package com.zalviren.carbon.view.amazon

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.ListenerRegistration
import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.model.base.AttendeeInteractionItem
import com.zalviren.carbon.model.base.StreamItem
import com.zalviren.carbon.model.entity.LiveStream
import com.zalviren.carbon.model.entity.Session
import com.zalviren.carbon.model.response.WatcherResponse
import com.zalviren.carbon.provider.helper.PollingHelper
import com.zalviren.carbon.provider.helper.QAHelper
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager
import com.zalviren.carbon.view.home.HomeActivity
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.activity.BaseActivityPresenterImpl
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import java.util.concurrent.TimeUnit

/**
 * Plays a live stream or a session's stream: loads it from Realm by the caller type, reports the
 * watcher to the backend for the viewer count, pings "Stream Watching" every minute while the
 * player is shown, and shows a badge on the Q&A and polls buttons when their realtime node changes
 * and on the chat button when a message arrives.
 */
class AmazonPlayerActivityPresenterImpl : BaseActivityPresenterImpl<AmazonPlayerActivityView>(), AmazonPlayerActivityPresenter {

    private val eventInteractor = HomeActivity.getHomeControllerComponent().eventInteractor()
    private val telemetry = CarbonApp.getInstance().appComponent.carbonTelemetryListener()
    private val firestoreInteractor = CarbonApp.getInstance().appComponent.firestoreInteractor()

    private var streamItem: StreamItem? = null
    /**
     * -1 until a stream loads; eventId also stays -1 when the stream has no component.
     */
    private var eventId = -1L
    private var componentId = -1L
    /**
     * Set by startUptimeCounter, so that a stream loading after the counter has started sends its
     * first ping right away.
     */
    private var isUptimeCounterStarted = false

    /**
     * Keyed by "chat", "qa" or "polling"; each registration's remove() detaches its listener.
     */
    private val badgeListeners = HashMap<String, ListenerRegistration>()

    /**
     * Null unless the stream is a Session; liveStreamId below is likewise null unless it is a
     * LiveStream.
     */
    private val sessionId: Long?
        get() = (streamItem as? Session)?.id

    private val liveStreamId: Long?
        get() = (streamItem as? LiveStream)?.id

    override fun initFlow(streamCaller: Int?, streamId: Long?, isRecording: Boolean?) {
        // The Realm instance is opened and closed inside the callable, on whichever thread
        // subscribes.
        val loadSingle = Single.fromCallable<StreamItem> {
            Realm.getDefaultInstance().use { realm ->
                val streamItem: StreamItem? = if (streamCaller == STREAM_CALLER_SESSION)
                    // Any caller other than STREAM_CALLER_SESSION, a null one included, loads a
                    // LiveStream, and a null streamId is looked up as -1.
                    RealmInteractorImpl.getAndCopyFromRealmById(realm, Session::class.java, streamId ?: -1L)
                else
                    RealmInteractorImpl.getAndCopyFromRealmById(realm, LiveStream::class.java, streamId ?: -1L)
                // A miss becomes an error, so onError shows the retry message and no null stream
                // reaches handleStreamItem.
                streamItem ?: throw RuntimeException("Could not fetch stream $streamCaller with id: $streamId")
            }
        }
        addDisposable(loadSingle.subscribeWith(object : WorkerDisposableSingleObserver<StreamItem>(view, true) {
            override fun onSuccess(streamItem: StreamItem) {
                super.onSuccess(streamItem)
                handleStreamItem(streamItem)
            }

            override fun onError(e: Throwable) {
                super.onError(e)
                view.showSnackbarError(ResourceHelper.getString(R.string.please_try_again))
            }
        }))
    }

    @Synchronized
    private fun handleStreamItem(streamItem: StreamItem) {
        this.streamItem = streamItem
        // Any item that is not a LiveStream is cast to Session for both its component and its
        // component id.
        val component = if (streamItem is LiveStream) streamItem.component else (streamItem as Session).component
        componentId = if (streamItem is LiveStream) streamItem.componentId else (streamItem as Session).componentId
        // Without a component, the realtime and Firestore paths below are built with an event id
        // of -1.
        eventId = component?.eventId ?: -1L

        // Both stream types are read as AttendeeInteractionItem for their tool flags.
        val attendeeInteractionItem = streamItem as AttendeeInteractionItem
        view.updateToolsView(attendeeInteractionItem)
        view.initPlayer(streamItem)
        // Badges are watched only for enabled tools; these keys must match those that
        // startBadgeUpdateObservation switches on.
        if (attendeeInteractionItem.isChatActive) startBadgeUpdateObservation("chat")
        if (attendeeInteractionItem.isQandAActive) startBadgeUpdateObservation("qa")
        if (attendeeInteractionItem.isPollActive) startBadgeUpdateObservation("polling")
        // If the counter started before the load, its first ping was skipped: a call at 0 s with
        // no stream only sets the flag, a load at 2 s pings here, and the interval pings at 60 s.
        if (isUptimeCounterStarted) trackStreamWatching()
    }

    override fun sendStreamWatcher() {
        // The live stream id wins over the session id, and with neither nothing is sent; the id
        // goes as text.
        val streamId = liveStreamId ?: sessionId ?: return
        addDisposable(eventInteractor.sendStreamWatcher(streamId.toString(), eventId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<WatcherResponse>(view, false) {
                    override fun onSuccess(response: WatcherResponse) {
                        super.onSuccess(response)
                        view.updateViewerCount(response.viewerCount, response.isViewerCountEnabled)
                    }
                }))
    }

    /**
     * The first ping goes out once the stream is known, then one every minute until the activity
     * is destroyed.
     */
    @Synchronized
    override fun startUptimeCounter() {
        // Repeated calls stop here, so only one interval ever runs.
        if (isUptimeCounterStarted) return
        isUptimeCounterStarted = true
        if (streamItem != null) trackStreamWatching()
        // The interval's first tick comes after one minute, on the computation scheduler.
        addDisposable(Observable.interval(1, TimeUnit.MINUTES).subscribe { trackStreamWatching() })
    }

    @Synchronized
    private fun trackStreamWatching() {
        // Nothing is sent while no stream is loaded.
        when (val item = streamItem) {
            is LiveStream -> addDisposable(telemetry.trackLiveStreamWatching(item))
            is Session -> addDisposable(telemetry.trackSessionStreamWatching(item))
        }
    }

    /**
     * The first answer of the node is what the user has already seen; each later change shows
     * the badge. The chat's badge shows for a message of the stream's group chat sent from now on.
     */
    @Synchronized
    override fun startBadgeUpdateObservation(playerObserveType: String) {
        // Without a stream the ids are unset, so nothing is registered, and a key that is already
        // present is not watched twice.
        if (streamItem == null || badgeListeners.containsKey(playerObserveType)) return
        val root = RealTimeManager().databaseReference
        // Q&A and polls watch a realtime node, "chat" queries Firestore with the current time in
        // seconds as its start, and any other key registers nothing.
        val reference = when (playerObserveType) {
            "qa" -> QAHelper.getQaListDatabaseReference(root, componentId, eventId, sessionId, liveStreamId)
            "polling" -> PollingHelper.getComponentPollingReference(root, componentId, eventId, sessionId, liveStreamId)
            "chat" -> return observeChat(System.currentTimeMillis() / 1000)
            else -> return
        }
        val listener = object : ValueEventListener {
            // Held per listener object, so a registration made after a removal skips its own first
            // answer again.
            private var isFirst = true

            override fun onDataChange(snapshot: DataSnapshot) {
                if (isFirst) {
                    isFirst = false
                } else if (view != null) {
                    // The listener can still fire after the view has been detached, hence the null
                    // check.
                    view.updateButtonBadge(playerObserveType, true)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Logger.warn(TAG, "startBadgeUpdateObservation: $playerObserveType $error")
            }
        }
        // Wrapping the realtime listener in a ListenerRegistration lets every badge be removed the
        // same way.
        badgeListeners[playerObserveType] = ListenerRegistration { reference.removeEventListener(listener) }
        reference.addValueEventListener(listener)
    }

    /** As the call screens watch their chat: messages, in seconds, updated after the start. */
    private fun observeChat(observeStartTimestamp: Long) {
        // blockingGet waits for the chat id on the thread that called startBadgeUpdateObservation.
        val chatId = firestoreInteractor.getGroupChatId(eventId, sessionId, liveStreamId, null, null).blockingGet()
        // Matches at most one non-deleted message of this chat; any non-empty answer shows the
        // badge. With a start of 1000, a message updated at 1005 shows it and one updated at 990
        // does not.
        badgeListeners["chat"] = firestoreInteractor.getGroupChatMessagesCollectionRef(eventId)
                .whereEqualTo("chat_id", chatId)
                .whereEqualTo("deleted_at", -1)
                .orderBy("updated_at")
                .whereGreaterThan("updated_at", observeStartTimestamp)
                .limit(1)
                .addSnapshotListener { snapshot, exception ->
                    if (exception != null) {
                        Logger.warn(TAG, "observeChat: $exception")
                    } else if (snapshot != null && !snapshot.isEmpty && view != null) {
                        view.updateButtonBadge("chat", true)
                    }
                }
    }

    @Synchronized
    override fun removeListenerRegistration(playerObserveType: String) {
        // A key that is not present is ignored; removing a key lets startBadgeUpdateObservation
        // register it again.
        badgeListeners.remove(playerObserveType)?.remove()
    }

    override fun executeInternalPageOpening(playerObserveType: String) {
        // Needs a loaded stream with a positive component id.
        if (streamItem == null || componentId <= 0) return
        view.openInternalPage(playerObserveType, componentId, sessionId, liveStreamId)
    }

    @Synchronized
    override fun detachView(retainInstance: Boolean) {
        if (!retainInstance) {
            // The keys are copied first because removeListenerRegistration changes the map; when
            // the instance is retained, the listeners stay registered.
            badgeListeners.keys.toList().forEach { removeListenerRegistration(it) }
        }
        super.detachView(retainInstance)
    }

    companion object {
        /** The extras' streamCaller: the stream is a LiveStream's or a Session's. */
        const val STREAM_CALLER_LIVE_STREAM = 1
        const val STREAM_CALLER_SESSION = 2
    }
}
