/*
 * Drives one group chat stored in Firestore. initChat resolves the chat id, shows the newest page,
 * then starts a snapshot listener from the newest shown message to append, update or remove
 * messages live. loadMore pages backwards in time and sendMessage writes a message. All three do
 * nothing until chatId is set, so initChat must come first. Authors not stored locally are fetched
 * through AttendeeHelper, and the UpdateAttendeeEvent handler refreshes their rows and opens a
 * user card the user tapped while the author was unknown.
 */
package com.zalviren.carbon.view.event.groupchat

import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Attendee
import com.zalviren.carbon.model.entity.GroupChatMessage
import com.zalviren.carbon.model.event.UpdateAttendeeEvent
import com.zalviren.carbon.model.event.OpenMePageWithEditEvent
import com.zalviren.carbon.provider.helper.AttendeeHelper
import com.zalviren.carbon.provider.helper.FirestoreHelper
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor
import com.google.common.eventbus.Subscribe
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.widget.FrameSingleObserver
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class GroupChatPresenterImpl(
        private val firestoreInteractor: FirestoreInteractor,
        private val connectionInteractor: ConnectionInteractor,
        private val telemetry: CarbonTelemetryListener
) : BaseToolbarFragmentPresenterImpl<GroupChatView>(), GroupChatPresenter {

    /**
     * Stays null until getGroupChatId emits. loadMore, sendMessage and observeNewMessages return
     * early while it is null.
     */
    private var chatId: String? = null
    /**
     * This id and the next three are stored only so trackMessage can say which chat a sent message
     * belonged to.
     */
    private var sessionId: Long? = null
    private var liveStreamId: Long? = null
    private var itemId: Long? = null
    private var videoRoomId: Long? = null
    private var videoRoomName: String? = null
    /**
     * Set while an older page is in flight and cleared on success or error. It keeps loadMore from
     * starting overlapping requests.
     */
    private var isLoadingMore = false
    /**
     * Once true, loadMore returns early, so the flag stays true for the rest of this presenter's
     * life.
     */
    private var isMoreDataFinished = false
    /**
     * The live message listener. A new one replaces the old in observeNewMessages, and detachView
     * removes it.
     */
    private var listenerRegistrationMessages: ListenerRegistration? = null
    /**
     * Stays -1 until initChat. checkAttendee compares against it and fetchAttendee reads it.
     */
    private var eventId: Long = -1
    /** The author tapped while not stored here: their card opens once they are fetched. */
    private var pendingAttendeeId: Long? = null

    /**
     * The base query for both the first page and older pages: this chat's messages whose
     * deleted_at is -1, meaning not deleted.
     */
    private fun messagesQuery(eventId: Long, chatId: String): Query =
            firestoreInteractor.getGroupChatMessagesCollectionRef(eventId)
                    .whereEqualTo("chat_id", chatId)
                    .whereEqualTo("deleted_at", -1)

    /** The newest page of the query's messages, newest first. */
    private fun fetchPage(eventId: Long, query: Query): Single<List<GroupChatMessage>> =
            Single.create<QuerySnapshot> { emitter ->
                query.orderBy("created_at", Query.Direction.DESCENDING)
                        .limit(FirestoreHelper.MESSAGE_PER_PAGE.toLong())
                        .get()
                        .addOnSuccessListener { emitter.onSuccess(it) }
                        .addOnFailureListener { emitter.tryOnError(it) }
            }.flatMap { snapshots -> firestoreInteractor.prepareGroupChatMessages(eventId, FirestoreHelper.getList(GroupChatMessage::class.java, snapshots)) }

    /**
     * The ids are stored before the chat id is resolved, so telemetry and attendee fetches can use
     * them later.
     */
    override fun initChat(eventId: Long, componentId: Long, sessionId: Long?, liveStreamId: Long?, itemId: Long?, videoRoomId: Long?, videoRoomName: String?) {
        this.sessionId = sessionId
        this.liveStreamId = liveStreamId
        this.itemId = itemId
        this.videoRoomId = videoRoomId
        this.videoRoomName = videoRoomName
        this.eventId = eventId

        // chatId is assigned inside flatMap, before the page is fetched. That way it is already
        // set when onSuccess starts the live listener.
        addDisposable(firestoreInteractor.getGroupChatId(eventId, sessionId, liveStreamId, itemId, videoRoomId)
                .flatMap { id ->
                    chatId = id
                    fetchPage(eventId, messagesQuery(eventId, id))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<List<GroupChatMessage>>(view, true) {
                    override fun onSuccess(result: List<GroupChatMessage>) {
                        super.onSuccess(result)
                        // The page arrives newest first, so it is reversed to oldest first. It is
                        // then appended as new messages with a forced scroll to the bottom.
                        view.addItems(ArrayList(result.reversed()), true, true, false)
                        fetchUnknownAuthors(result)
                        // The listener starts at the newest loaded message's createdAt, the first
                        // item of the descending page, or at 0 for an empty chat. For example, if
                        // the newest createdAt is 1700, the query is created_at >= 1700, so that
                        // message comes back as ADDED and the shown.contains check drops it.
                        observeNewMessages(eventId, result.firstOrNull()?.createdAt ?: 0L)
                    }
                }))
    }

    /**
     * Messages created from the newest one shown on: added ones are appended, edited ones
     * updated, deleted ones removed.
     */
    @Synchronized
    private fun observeNewMessages(eventId: Long, fromCreatedAt: Long) {
        // Without a chat id there is nothing to listen to.
        val id = chatId ?: return
        // The previous listener is removed first, so calling this again never leaves two listeners
        // delivering duplicate changes.
        listenerRegistrationMessages?.remove()
        // Unlike messagesQuery, this query does not filter on deleted_at. Deletions therefore
        // arrive as changed documents with deletedAt set and can be removed from the view.
        listenerRegistrationMessages = firestoreInteractor.getGroupChatMessagesCollectionRef(eventId)
                .whereEqualTo("chat_id", id)
                .whereGreaterThanOrEqualTo("created_at", fromCreatedAt)
                .addSnapshotListener { snapshots, exception ->
                    if (exception != null) {
                        // Errors are only logged; the view is not told.
                        Logger.e(TAG, "onEvent: ", exception)
                        return@addSnapshotListener
                    }
                    // Captured once per snapshot and used to skip ADDED messages that are already
                    // on screen, such as the overlap at fromCreatedAt.
                    val shown = view.getItemList()
                    val added = ArrayList<GroupChatMessage>()
                    val updated = ArrayList<GroupChatMessage>()
                    val deleted = ArrayList<String>()
                    FirestoreHelper.initDocumentChangeList(snapshots) { change ->
                        val message = FirestoreHelper.toObject(GroupChatMessage::class.java, change.document) ?: return@initDocumentChangeList
                        // The order of these branches matters. A set deletedAt wins over any
                        // change type, so an edit that deletes a message removes it. REMOVED
                        // changes, and ADDED changes for messages already shown, fall through and
                        // are ignored.
                        when {
                            message.deletedAt != -1L -> deleted.add(message.id)
                            change.type == DocumentChange.Type.ADDED && !shown.contains(message) -> added.add(message)
                            change.type == DocumentChange.Type.MODIFIED -> updated.add(message)
                        }
                    }
                    // Sorted oldest first before appending, because change order need not match
                    // creation order. No scroll is forced, unlike the first page.
                    if (added.isNotEmpty()) view.addItems(ArrayList(added.sortedBy { it.createdAt }), true, false, false)
                    // Only authors of newly added messages are checked. An empty list fetches
                    // nothing.
                    fetchUnknownAuthors(added)
                    if (updated.isNotEmpty()) view.updateItems(updated)
                    if (deleted.isNotEmpty()) view.deleteItemsWithId(deleted)
                }
    }

    /**
     * createdAt is the cut-off, and only messages strictly older than it are fetched.
     */
    override fun loadMore(eventId: Long, componentId: Long, createdAt: Long) {
        val id = chatId ?: return
        // This drops calls made while a page is in flight or after the oldest message has been
        // reached.
        if (isLoadingMore || isMoreDataFinished) return
        isLoadingMore = true
        // whereLessThan combined with fetchPage's descending order yields the newest messages just
        // before the cut-off.
        addDisposable(fetchPage(eventId, messagesQuery(eventId, id).whereLessThan("created_at", createdAt))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { isLoadingMore = false }
                .subscribeWith(object : FrameSingleObserver<List<GroupChatMessage>>() {
                    override fun onSuccess(result: List<GroupChatMessage>) {
                        super.onSuccess(result)
                        isLoadingMore = false
                        // A page shorter than MESSAGE_PER_PAGE means no older messages remain. A
                        // full page leaves the flag false, so one more request, possibly returning
                        // nothing, can still follow.
                        isMoreDataFinished = result.size < FirestoreHelper.MESSAGE_PER_PAGE
                        // Reversed to oldest first. isNewMessage is false, so the view puts these
                        // rows at the start.
                        if (result.isNotEmpty()) view.addItems(ArrayList(result.reversed()), false, false, false)
                        fetchUnknownAuthors(result)
                    }
                }))
    }

    /**
     * Returns false without a chat id or without the user's attendee for this event, so the caller
     * keeps the typed text. True only means the send has started; a later failure refills the
     * input in onError.
     */
    override fun sendMessage(text: String, eventId: Long, componentId: Long): Boolean {
        val id = chatId ?: return false
        val attendee = AttendeeHelper.getMyEventAttendee(eventId) ?: return false
        // The base message supplies the createdAt that the stored message is written with.
        addDisposable(FirestoreHelper.createBaseGroupChatMessageAsync(id, attendee.id)
                .flatMap { base -> firestoreInteractor.createGroupChatMessage(id, text, eventId, attendee.id, base.createdAt, null) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<GroupChatMessage>(view, false) {
                    override fun onSuccess(result: GroupChatMessage) {
                        super.onSuccess(result)
                        // Telemetry is recorded only after the write succeeds.
                        trackMessage(componentId)
                    }

                    override fun onError(errorMessage: String) {
                        // The failed text goes back into the input so the user can retry.
                        view.fillBackMessageInput(text)
                        view.showSnackbarError(errorMessage)
                    }
                }))
        return true
    }

    /**
     * Each non-null id is tracked on its own, so a chat with several ids set records several
     * events. A null video room name is sent as an empty string.
     */
    private fun trackMessage(componentId: Long) {
        sessionId?.let { telemetry.trackSessionChatMessage(it) }
        liveStreamId?.let { telemetry.trackLiveStreamChatMessage(it) }
        itemId?.let { telemetry.trackItemChatMessage(it) }
        videoRoomId?.let { telemetry.trackVideoRoomChatMessage(componentId, it, videoRoomName ?: "") }
    }

    /** Authors not stored here are fetched (AttendeeHelper.fetchAttendee); UpdateAttendeeEvent names them. */
    private fun fetchUnknownAuthors(messages: List<GroupChatMessage>) {
        // Duplicate author ids are removed first, so each unknown author is fetched once per
        // batch. A user id of -1 marks an author that is not stored locally.
        messages.map { it.attendeeId }.distinct()
                .filter { AttendeeHelper.getUserFromAttendeeId(it).id == -1L }
                .forEach { fetchAttendee(it) }
    }

    /** Fetched as an attendee of the event's attendee component; false when the event has none here. */
    private fun fetchAttendee(attendeeId: Long): Boolean {
        // Relies on eventId from initChat. Without an attendee component for that event, nothing
        // is fetched.
        val component = AttendeeHelper.getAttendeeComponentOfEvent(eventId) ?: return false
        // The request carries only the attendee id and the component it belongs to.
        AttendeeHelper.fetchAttendee(Attendee().apply {
            id = attendeeId
            componentId = component.id
        })
        return true
    }

    @Subscribe
    fun handleUpdateAttendeeEvent(updateAttendeeEvent: UpdateAttendeeEvent) {
        // Events that carry no attendee are ignored.
        val attendee = updateAttendeeEvent.`object` ?: return
        // Guava EventBus calls subscribers on the posting thread, so the view work is moved to the
        // main thread.
        AndroidSchedulers.mainThread().scheduleDirect {
            // Rebinding that author's rows lets the adapter look up the now-known name.
            view.updateItems(ArrayList(view.getItemList().filter { it.attendeeId == attendee.id }))
            // The card opens only for the author tapped while unknown. The pending id is cleared
            // first, so a later update for the same attendee does not open the card again.
            if (pendingAttendeeId == attendee.id) {
                pendingAttendeeId = null
                view.openUserDialog(eventId, attendee)
            }
        }
    }

    /**
     * There are three outcomes. A stored attendee opens at once. An unknown one is fetched and
     * opened when UpdateAttendeeEvent arrives, but only for this chat's event. Anything else shows
     * a retry error.
     */
    override fun checkAttendee(eventId: Long, attendeeId: Long) {
        telemetry.trackAttendeeClick(eventId, attendeeId)
        val attendee = AttendeeHelper.getAttendee(attendeeId)
        if (attendee != null) {
            view.openUserDialog(eventId, attendee)
        } else if (eventId != -1L && this.eventId == eventId && fetchAttendee(attendeeId)) {
            // Set only after the fetch has started, so the event handler knows which attendee to
            // open.
            pendingAttendeeId = attendeeId
        } else {
            // Reached when eventId is -1, belongs to another event, or the event has no attendee
            // component.
            view.showSnackbarError(ResourceHelper.getString(R.string.please_try_again))
        }
    }

    override fun openMeWithEdit() {
        // Other subscribers on the event bus handle opening the profile in edit mode.
        eventBusManager.post(OpenMePageWithEditEvent())
    }

    override fun contactAttendee(eventId: Long, attendeeId: Long, message: String) {
        addDisposable(connectionInteractor.contactAttendee(eventId, attendeeId, message)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableCompletableObserver(view, true) {
                    override fun onComplete() {
                        super.onComplete()
                        // The success message appears only when the request completes without
                        // error.
                        view.showSnackbar(R.string.item_contact_success)
                    }
                }))
    }

    override fun removeConnection(userId: Long) {
        // The result is handled only by the shared observer; nothing else happens on completion.
        addDisposable(connectionInteractor.removeConnection(userId)
                .subscribeWith(WorkerDisposableCompletableObserver(view, true)))
    }

    override fun addConnection(userId: Long) {
        // The response value is not used; the observer's default handling is all that runs.
        addDisposable(connectionInteractor.addConnection(userId)
                .subscribeWith(object : WorkerDisposableSingleObserver<Any>(view, true) {}))
    }

    override fun detachView(retainInstance: Boolean) {
        // The listener is removed before detaching, so snapshot callbacks stop reaching a view
        // that is going away.
        listenerRegistrationMessages?.remove()
        super.detachView(retainInstance)
    }
}
