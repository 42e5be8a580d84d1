/*
 * initQA passes the ids to PlayerPagePresenterImpl.initPage. This class supplies the Q&A realtime
 * reference and the load hook for the base class. loadQuestions fetches the approved list and the
 * waiting list together and shows both. askQuestion rejects blank input, sends the trimmed text,
 * and reloads on success so the new question appears.
 */
package com.zalviren.carbon.view.event.qanda

import com.google.firebase.database.DatabaseReference
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Question
import com.zalviren.carbon.provider.helper.QAHelper
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor
import com.zalviren.carbon.view.event.PlayerPagePresenterImpl
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

/**
 * The Q&A of a component, session or live stream: the answered and approved questions, the
 * user's own questions still waiting for a moderator, and asking a new one. The list reloads
 * whenever the Q&A's realtime node changes.
 */
class QAPresenterImpl(private val eventInteractor: EventInteractor)
    : PlayerPagePresenterImpl<QAView>(), QAPresenter {

    override fun initQA(componentId: Long, sessionId: Long?, liveStreamId: Long?) = initPage(componentId, sessionId, liveStreamId)

    /**
     * The Q&A node is derived from all four page ids, so each session or stream has its own node.
     */
    override fun realtimeReference(root: DatabaseReference): DatabaseReference =
            QAHelper.getQaListDatabaseReference(root, componentId, eventId, sessionId, liveStreamId)

    override fun load() = loadQuestions()

    override fun loadQuestions() {
        // Both lists come from one zip: if either request fails, neither is shown. Only
        // paginatedData of the first response is used.
        addDisposable(Single.zip(
                eventInteractor.getQaList(eventId, componentId, sessionId, liveStreamId),
                eventInteractor.getWaitingQaList(eventId, componentId, sessionId, liveStreamId),
                BiFunction { page, waiting: List<Question> -> Pair(page.paginatedData, waiting) })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<Pair<List<Question>, List<Question>>>(view, true) {
                    override fun onSuccess(result: Pair<List<Question>, List<Question>>) {
                        super.onSuccess(result)
                        view.showQuestions(result.first, result.second)
                    }
                }))
    }

    override fun askQuestion(questionText: String, anonymous: Boolean) {
        // An empty question is not sent.
        if (questionText.isBlank()) {
            // Blank includes whitespace only, so "   " is rejected here before any request is
            // sent.
            view.showSnackbarError(ResourceHelper.getString(R.string.qa_empty_question))
            return
        }
        // The text is trimmed before sending, so surrounding spaces are not stored.
        addDisposable(eventInteractor.askQuestion(questionText.trim(), anonymous, eventId, componentId, sessionId, liveStreamId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<Question>(view, true) {
                    override fun onSuccess(question: Question) {
                        super.onSuccess(question)
                        // onQuestionSent clears the form first. The reload then picks up the new
                        // question, typically in the waiting list.
                        view.onQuestionSent()
                        loadQuestions()
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // The typed question stays in the field on failure, because only
                        // onQuestionSent clears it.
                        view.showSnackbarError(ResourceHelper.getString(R.string.please_try_again))
                    }
                }))
    }
}
