/*
 * initPolling passes the ids to PlayerPagePresenterImpl.initPage. This class supplies the realtime
 * reference and load hook that the base class works with. loadPolls replaces both caches from two
 * backend calls, and vote patches one poll in place. Both end in the same full showPolls call.
 */
package com.zalviren.carbon.view.event.polling

import com.google.firebase.database.DatabaseReference
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Poll
import com.zalviren.carbon.model.response.PollResponse
import com.zalviren.carbon.provider.helper.PollingHelper
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor
import com.zalviren.carbon.view.event.PlayerPagePresenterImpl
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

/**
 * The polls of a component, session or live stream with their results. A vote shows the counts
 * the backend answers with; the results reload whenever the realtime poll results change.
 */
class PollingPresenterImpl(private val eventInteractor: EventInteractor)
    : PlayerPagePresenterImpl<PollingView>(), PollingPresenter {

    /**
     * Kept between loads so a vote can replace a single poll without refetching the list.
     */
    private val polls = ArrayList<Poll>()
    /**
     * Maps a poll id to the option the user chose. A poll missing from the map is drawn as not yet
     * voted.
     */
    private val chosenOptionIds = HashMap<Long, Long>()

    override fun initPolling(componentId: Long, sessionId: Long?, liveStreamId: Long?) = initPage(componentId, sessionId, liveStreamId)

    /**
     * The results node is derived from all four page ids, so polls of another session or stream
     * are not watched.
     */
    override fun realtimeReference(root: DatabaseReference): DatabaseReference =
            PollingHelper.getPollingResultsReference(root, componentId, eventId, sessionId, liveStreamId)

    override fun load() = loadPolls()

    override fun loadPolls() {
        // zip needs both requests to succeed. If either fails, nothing is replaced and the old
        // polls stay on screen.
        addDisposable(Single.zip(
                eventInteractor.getPollList(eventId, componentId, sessionId, liveStreamId),
                eventInteractor.getPollAnswers(eventId, componentId, sessionId, liveStreamId),
                BiFunction { list, answers -> Pair(list.polls.orEmpty(), answers.answers.orEmpty()) })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : WorkerDisposableSingleObserver<Pair<List<Poll>, List<Poll.Answer>>>(view, true) {
                    override fun onSuccess(result: Pair<List<Poll>, List<Poll.Answer>>) {
                        super.onSuccess(result)
                        // Both caches are cleared before refilling, so polls and answers the
                        // backend no longer returns disappear. If two answers share a poll id, the
                        // later one wins.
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
                        // A response without a poll changes nothing: the choice is not recorded
                        // and the view is not redrawn.
                        val poll = response.poll ?: return
                        // The returned poll replaces the cached one at the same position. A poll
                        // not in the cache is not added, though its choice is still recorded
                        // below.
                        val index = polls.indexOfFirst { it.id == poll.id }
                        if (index >= 0) polls[index] = poll
                        chosenOptionIds[poll.id] = optionId
                        view.showPolls(polls, chosenOptionIds)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        // Besides the shared error handling, the user is asked to try again.
                        view.showSnackbarError(ResourceHelper.getString(R.string.please_try_again))
                    }
                }))
    }
}
