/*
 * The polls page of the player. initDagger builds the presenter from the home controller
 * component. onViewCreated binds the views and hands the page ids to initPolling through
 * withPageIds. showPolls rebuilds the whole list from scratch on every call: one inflated item per
 * poll, with one clickable row per option. Each row shows either the plain option text or, once
 * the user has voted in that poll, a result line.
 */
package com.zalviren.carbon.view.event.polling

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Poll
import com.zalviren.carbon.view.event.PlayerPageToolbarFragment
import com.zalviren.carbon.view.home.HomeActivity
import com.drarerex.frame.view.helper.MultiStateFrameLayout

/**
 * The player's polls page: each poll's options to vote for; once the user has voted, each
 * option shows its share of the votes and the chosen one is marked.
 */
class PollingToolbarFragment : PlayerPageToolbarFragment<PollingView, PollingPresenter>(), PollingView {

    /**
     * Built in initDagger, not injected. Because it is lateinit, initPresenter throws if it runs
     * before initDagger.
     */
    private lateinit var presenterPolling: PollingPresenter

    private lateinit var layoutPolls: LinearLayout
    private lateinit var textEmpty: View

    override fun initDagger() {
        super.initDagger()
        presenterPolling = PollingPresenterImpl(HomeActivity.getHomeControllerComponent().eventInteractor())
    }

    override fun initPresenter(): PollingPresenter = presenterPolling

    override fun initBaseView(): PollingView = this

    override fun initLayoutId(): Int = R.layout.fragment_polling_toolbar

    override fun initMultiStateLayout(): MultiStateFrameLayout? = view?.findViewById(R.id.multiStateFrameLayoutPolling)

    override fun initToolbarTitle(): String = getString(R.string.player_polling)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The views are assigned before anything else in onViewCreated, since showPolls would
        // throw on an unassigned lateinit view.
        layoutPolls = view.findViewById(R.id.layout_polls)
        textEmpty = view.findViewById(R.id.text_polls_empty)
        super.onViewCreated(view, savedInstanceState)

        // The function reference matches initPolling's (componentId, sessionId, liveStreamId)
        // parameters.
        withPageIds(presenterPolling::initPolling)
    }

    override fun showPolls(polls: List<Poll>, chosenOptionIds: Map<Long, Long>) {
        // Every call clears the old rows first, so repeated loads never stack duplicate polls.
        layoutPolls.removeAllViews()
        textEmpty.visibility = if (polls.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(layoutPolls.context)
        for (poll in polls) {
            val pollView = inflater.inflate(R.layout.item_poll, layoutPolls, false)
            pollView.findViewById<TextView>(R.id.text_poll_question).text = poll.question
            val layoutOptions = pollView.findViewById<LinearLayout>(R.id.layout_poll_options)
            // Null when the user has not voted in this poll, and then the options show only their
            // text.
            val chosenOptionId = chosenOptionIds[poll.id]
            for (option in poll.options.orEmpty()) {
                val optionView = inflater.inflate(R.layout.item_poll_option, layoutOptions, false) as TextView
                // After a vote, every option is formatted with its text, its percentage from
                // poll.getPercent and its vote count. The chosen option uses
                // poll_option_chosen_result and the others poll_option_result.
                optionView.text = if (chosenOptionId == null) option.text else getString(
                        if (option.id == chosenOptionId) R.string.poll_option_chosen_result else R.string.poll_option_result,
                        option.text, poll.getPercent(option), option.voteCount)
                // Options stay clickable after voting, so tapping again sends another vote for the
                // tapped option.
                optionView.setOnClickListener { presenterPolling.vote(poll.id, option.id) }
                layoutOptions.addView(optionView)
            }
            layoutPolls.addView(pollView)
        }
    }

    class Builder : PageBuilder<Builder, PollingToolbarFragment>() {

        /**
         * Only the fragment class is set here; page arguments come from PageBuilder.
         */
        override fun initClass(): Class<PollingToolbarFragment> = PollingToolbarFragment::class.java
    }
}
