/*
 * Presenter for a video room's call screen. Joining can first re-fetch the room and push its
 * details to the view. It then requests the meeting session configuration and passes it to
 * continueWithMeetingConfiguration; on failure it shows a snackbar and closes the activity. It
 * also watches the room's group chat in Firestore for the first message added after a given
 * timestamp, so the chat button can show a badge. Participant lists are forwarded over the event
 * bus, and every subscription is registered through addDisposable.
 */
package com.zalviren.carbon.view.videochat.videoroom

import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.AttendeeItem
import com.zalviren.carbon.model.event.UpdateVideoRoomParticipantListEvent
import com.zalviren.carbon.provider.helper.FirestoreHelper
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor
import com.zalviren.carbon.provider.network.interactor.videochat.VideoChatInteractor
import com.zalviren.carbon.view.videochat.base.BaseVideoChatPresenterImpl
import com.google.firebase.firestore.DocumentChange
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.helper.SnackbarHelper
import com.drarerex.frame.provider.widget.FrameSingleObserver
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.base.BasePresenterImpl
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.ArrayList

open class VideoRoomVideoChatPresenterImpl(
        private val firestoreInteractor: FirestoreInteractor,
        private val videoChatInteractor: VideoChatInteractor,
        private val eventInteractor: EventInteractor
) : BaseVideoChatPresenterImpl<VideoRoomVideoChatFragmentView>(), VideoRoomVideoChatPresenter {

    /**
     * Yields an already-completed Completable when no refetch is asked for. Otherwise it loads the
     * room and hands its details to the view on the main thread. A response without a videoRoom
     * still completes, so the join chain goes on either way.
     */
    private fun fetchVideoRoomTask(
            eventId: Long,
            componentId: Long,
            videoRoomId: Long,
            shouldFetchVideoRoomAgain: Boolean
    ): Completable {
        return if (shouldFetchVideoRoomAgain) {
            eventInteractor
                    .getVideoRoom(eventId, componentId, videoRoomId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMapCompletable { response ->
                        response.videoRoom?.let { safeVideoRoom ->
                            view.updateVideoRoomDetails(safeVideoRoom)
                        }
                        return@flatMapCompletable Completable.complete()
                    }
        } else {
            Completable.complete()
        }
    }

    override fun joinVideoChat(eventId: Long, componentId: Long, videoRoomId: Long, shouldFetchVideoRoomAgain: Boolean) {

        // Uses the "chat" key, the same key that observeChat's listener later removes and badges.
        startBadgeUpdateObservation("chat")

        // With andThen, the configuration request starts only after the room fetch completes. A
        // failed fetch skips the request and goes straight to onError.
        addDisposable(fetchVideoRoomTask(eventId, componentId, videoRoomId, shouldFetchVideoRoomAgain)
                .andThen(videoChatInteractor.getVideoRoomVideoChatConfiguration(eventId, componentId, videoRoomId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<MeetingSessionConfiguration>(view, true, false) {
                    override fun onError(error: Throwable) {
                        super.onError(error)
                        // Shows the error's own message if it has one, otherwise the generic retry
                        // string.
                        SnackbarHelper.showSnackbarDelayed(
                                error.message ?: ResourceHelper.getStringById(R.string.please_try_again),
                                500,
                                true
                        )
                        // The activity closes on any error in the chain, including a failed room
                        // refresh, not only a failed configuration request.
                        view.baseActivity.finishActivity()
                    }

                    override fun onSuccess(result: MeetingSessionConfiguration) {
                        super.onSuccess(result)
                        continueWithMeetingConfiguration(result)
                    }
                })
        )
    }

    override fun observeChat(observeStartTimestamp: Long) {
        // Drops any earlier chat listener first, so repeated calls replace the listener instead of
        // stacking them.
        removeChatListener()
        // Returns silently, with no listener attached, while the view lacks an event id or a video
        // room id.
        val eventId = view.eventId ?: return
        val videoRoomId = view.videoRoomId ?: return

        // Only the event id and the video room id are passed; the other three chat keys are null.
        addDisposable(firestoreInteractor
                .getGroupChatId(eventId, null, null, null, videoRoomId)
                .subscribeWith(object : FrameSingleObserver<String>() {
                    override fun onSuccess(chatId: String) {
                        super.onSuccess(chatId)
                        // Matches messages of this chat that are not deleted (deleted_at equal to
                        // -1) and were updated strictly after observeStartTimestamp. Firestore
                        // requires the ordering on updated_at because it is the range-filtered
                        // field. With ascending order and a limit of 1, only the earliest such
                        // message is returned.
                        val query = firestoreInteractor
                                .getGroupChatMessagesCollectionRef(eventId)
                                .whereEqualTo("chat_id", chatId)
                                .whereEqualTo("deleted_at", -1)
                                .orderBy("updated_at")
                                .whereGreaterThan("updated_at", observeStartTimestamp)
                                .limit(1)

                        setListenerRegistrationChat(query.addSnapshotListener { querySnapshot, exception ->
                            if (exception != null) {
                                // A listener error is only logged; the badge is left unchanged.
                                Logger.e(TAG, "onEvent: ", exception)
                                return@addSnapshotListener
                            }

                            FirestoreHelper.initDocumentChangeList(querySnapshot) { documentChange ->
                                Logger.debug(TAG, "observeMessages() called with: documentChange = $documentChange")
                                // Only added documents count; modified or removed changes are
                                // ignored.
                                if (DocumentChange.Type.ADDED == documentChange.type) {

                                    // The "chat" registration is removed after the first new
                                    // message, so the badge is set once. Watching resumes only
                                    // when observeChat is called again.
                                    removeListenerRegistration("chat")
                                    view.updateButtonBadge("chat", true)
                                }
                            }
                        })
                    }
                })
        )
    }

    override fun postParticipantListUpdateEvent(participantList: ArrayList<AttendeeItem>) {
        // Publishes the list to whatever subscribers listen for
        // UpdateVideoRoomParticipantListEvent.
        BasePresenterImpl.getEventBusManager().post(UpdateVideoRoomParticipantListEvent(participantList))
    }
}
