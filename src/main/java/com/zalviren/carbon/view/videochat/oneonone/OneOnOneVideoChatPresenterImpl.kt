/*
 * Implements the one-on-one presenter over a Firestore interactor and a video chat interactor.
 * Joining fetches the meeting configuration on the main thread and hands it to the base presenter,
 * or shows the error and closes the activity. Opening messages resolves a ConversationOpener and
 * passes its minCreatedAt to the view. observeChat keeps one snapshot listener on recent messages
 * and raises the chat badge when a newly created message arrives.
 */
package com.zalviren.carbon.view.videochat.oneonone

import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.zalviren.carbon.model.chatkit.Message
import com.zalviren.carbon.provider.helper.ConversationOpener
import com.zalviren.carbon.provider.helper.FirestoreHelper
import com.zalviren.carbon.provider.helper.MessagesHelper
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor
import com.zalviren.carbon.provider.network.interactor.videochat.VideoChatInteractor
import com.zalviren.carbon.view.videochat.base.BaseVideoChatPresenterImpl
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.Query
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.helper.SnackbarHelper
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers

open class OneOnOneVideoChatPresenterImpl(private val firestoreInteractor: FirestoreInteractor,
                                          private val videoChatInteractor: VideoChatInteractor
) : BaseVideoChatPresenterImpl<OneOnOneVideoChatFragmentView>(), OneOnOneVideoChatPresenter {

    override fun executeMessagesOpening(conversationId: String) {

        // The subscription is tracked with addDisposable; on success the view opens messages
        // starting at the opener's minCreatedAt.
        addDisposable(MessagesHelper.getConversationOpener(firestoreInteractor, conversationId).subscribeWith(
                object : WorkerDisposableSingleObserver<ConversationOpener>(view, true) {
                    override fun onSuccess(conversationOpener: ConversationOpener) {
                        super.onSuccess(conversationOpener)
                        view.openMessages(conversationOpener.minCreatedAt)
                    }
                }
        ))
    }

    override fun joinVideoChat(videoChatId: Long) {
        // Badge observation for "all" starts before the configuration request, whatever that
        // request's outcome.
        startBadgeUpdateObservation("all")

        addDisposable(videoChatInteractor.getVideoChatConfiguration(videoChatId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<MeetingSessionConfiguration>(view, true, false) {
                    override fun onError(errorMessage: String) {
                        super.onError(errorMessage)
                        // A failed request shows the message and then finishes the activity, so
                        // the screen does not stay open without a meeting.
                        SnackbarHelper.showMessage(errorMessage, 500L, true)
                        view.baseActivity.finishActivity()
                    }

                    override fun onSuccess(result: MeetingSessionConfiguration) {
                        super.onSuccess(result)
                        continueWithMeetingConfiguration(result)
                    }
                }))
    }

    override fun observeChat(observeStartTimestamp: Long) {

        // Dropping any earlier registration first keeps a second call from leaving two listeners
        // attached.
        removeChatListener()

        listenerRegistrationChat = firestoreInteractor.getMessagesCollectionRef(view.conversationId)
                .orderBy("updated_at", Query.Direction.DESCENDING)
                .whereGreaterThan("updated_at", observeStartTimestamp)
                .addSnapshotListener { queryDocumentSnapshots, e ->
                    Logger.d(TAG, "onEvent() called with: queryDocumentSnapshots = [" + queryDocumentSnapshots + "], e = [" + e + "]")
                    // Errors are only logged, and no badge change happens for that event.
                    if (e != null) {
                        Logger.e(TAG, "onEvent: ", e)
                    } else {
                        FirestoreHelper.initDocumentChangeList(queryDocumentSnapshots) {
                            val queryDocumentSnapshot = it.document

                            when (it.type) {
                                DocumentChange.Type.ADDED -> {
                                    Logger.d(TAG, "onEvent: onDocumentChange: added")
                                    // A message newer than the observation start marks the chat button and stops listening
                                    FirestoreHelper.toObject(Message::class.java, queryDocumentSnapshot)
                                            ?.let {
                                                // The query filters by updated_at but this check
                                                // uses createdAtLong: with a start of 1000, a
                                                // message created at 900 and updated at 1100 is
                                                // delivered yet ignored.
                                                if (it.createdAtLong > observeStartTimestamp) {
                                                    removeListenerRegistration("chat")
                                                    view.updateButtonBadge("chat", true)
                                                }
                                            }
                                }
                                else -> Unit
                            }
                        }
                    }
                }
    }
}
