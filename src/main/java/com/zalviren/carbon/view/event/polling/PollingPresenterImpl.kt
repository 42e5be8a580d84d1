package com.zalviren.carbon.view.event.polling

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Component
import com.zalviren.carbon.model.entity.Poll
import com.zalviren.carbon.model.response.PollResponse
import com.zalviren.carbon.provider.helper.PollingHelper
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.realm.Realm

/**
 * The polls of a component, session or live stream with their results. A vote shows the counts
 * the backend answers with; the results reload whenever the realtime poll results change.
 */
class PollingPresenterImpl(private val eventInteractor: EventInteractor)
    : BaseToolbarFragmentPresenterImpl<PollingView>(), PollingPresenter {

    private var eventId = -1L
    private var componentId = -1L
    private var sessionId: Long? = null
    private var liveStreamId: Long? = null

    private val polls = ArrayList<Poll>()
    private val chosenOptionIds = HashMap<Long, Long>()

    private var resultsReference: DatabaseReference? = null
    private val resultsListener = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            if (view != null) loadPolls()
        }

        override fun onCancelled(error: DatabaseError) {
        }
    }

    override fun initPolling(componentId: Long, sessionId: Long?, liveStreamId: Long?) {
        this.componentId = componentId
        this.sessionId = sessionId
        this.liveStreamId = liveStreamId
        eventId = Realm.getDefaultInstance().use { realm ->
            realm.where(Component::class.java).equalTo("id", componentId).findFirst()?.eventId ?: -1L
        }
        // The listener's first answer loads the polls.
        resultsReference = PollingHelper.getPollingResultsReference(RealTimeManager().databaseReference, componentId, eventId, sessionId, liveStreamId)
        resultsReference!!.addValueEventListener(resultsListener)
    }

    override fun loadPolls() {
        addDisposable(Single.zip(
                eventInteractor.getPollList(eventId, componentId, sessionId, liveStreamId),
                eventInteractor.getPollAnswers(eventId, componentId, sessionId, liveStreamId),
                BiFunction { list, answers -> Pair(list.polls.orEmpty(), answers.answers.orEmpty()) })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<Pair<List<Poll>, List<Poll.Answer>>>(view, true) {
                    override fun onSuccess(result: Pair<List<Poll>, List<Poll.Answer>>) {
                        super.onSuccess(result)
                        polls.clear()
                        polls.addAll(result.first)
                        chosenOptionIds.clear()
                        result.second.forEach { chosenOptionIds[it.pollId] = it.optionId }
                        view.showPolls(polls, chosenOptionIds)
                    }
                }))
    }

    override fun vote(pollId: Long, optionId: Long) {
        addDisposable(eventInteractor.submitPollAnswer(eventId, componentId, sessionId, liveStreamId, pollId, optionId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<PollResponse>(view, false) {
                    override fun onSuccess(response: PollResponse) {
                        super.onSuccess(response)
                        val poll = response.poll ?: return
                        val index = polls.indexOfFirst { it.id == poll.id }
                        if (index >= 0) polls[index] = poll
                        chosenOptionIds[poll.id] = optionId
                        view.showPolls(polls, chosenOptionIds)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        view.showSnackbarError(ResourceHelper.getString(R.string.please_try_again))
                    }
                }))
    }

    override fun detachView(retainInstance: Boolean) {
        resultsReference?.removeEventListener(resultsListener)
        resultsReference = null
        super.detachView(retainInstance)
    }
}
