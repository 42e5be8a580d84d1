package com.zalviren.carbon.view.event.polling

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Poll
import com.zalviren.carbon.view.home.HomeActivity
import com.drarerex.frame.view.fragment.BaseFragment
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment
import com.drarerex.frame.view.helper.MultiStateFrameLayout

/**
 * The player's polls page: each poll's options to vote for; once the user has voted, each
 * option shows its share of the votes and the chosen one is marked.
 */
class PollingToolbarFragment : BaseToolbarFragment<PollingView, PollingPresenter>(), PollingView {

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

    override fun initNavigationIconRes(): Int = R.drawable.ic_arrow_back

    override fun onNavigationClick() {
        requireActivity().onBackPressed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        layoutPolls = view.findViewById(R.id.layout_polls)
        textEmpty = view.findViewById(R.id.text_polls_empty)
        super.onViewCreated(view, savedInstanceState)

        val arguments = requireArguments()
        presenterPolling.initPolling(arguments.getLong(ARG_COMPONENT_ID),
                arguments.getLong(ARG_SESSION_ID, -1L).takeIf { it > 0 },
                arguments.getLong(ARG_LIVE_STREAM_ID, -1L).takeIf { it > 0 })
    }

    override fun showPolls(polls: List<Poll>, chosenOptionIds: Map<Long, Long>) {
        layoutPolls.removeAllViews()
        textEmpty.visibility = if (polls.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(layoutPolls.context)
        for (poll in polls) {
            val pollView = inflater.inflate(R.layout.item_poll, layoutPolls, false)
            pollView.findViewById<TextView>(R.id.text_poll_question).text = poll.question
            val layoutOptions = pollView.findViewById<LinearLayout>(R.id.layout_poll_options)
            val chosenOptionId = chosenOptionIds[poll.id]
            for (option in poll.options.orEmpty()) {
                val optionView = inflater.inflate(R.layout.item_poll_option, layoutOptions, false) as TextView
                optionView.text = if (chosenOptionId == null) option.text else getString(
                        if (option.id == chosenOptionId) R.string.poll_option_chosen_result else R.string.poll_option_result,
                        option.text, poll.getPercent(option), option.voteCount)
                optionView.setOnClickListener { presenterPolling.vote(poll.id, option.id) }
                layoutOptions.addView(optionView)
            }
            layoutPolls.addView(pollView)
        }
    }

    class Builder : BaseFragment.CoreBuilder<Builder, PollingToolbarFragment>() {

        private var componentId: Long = -1L
        private var sessionId: Long? = null
        private var liveStreamId: Long? = null

        override fun initClass(): Class<PollingToolbarFragment> = PollingToolbarFragment::class.java

        fun componentId(componentId: Long): Builder = apply { this.componentId = componentId }

        fun sessionId(sessionId: Long?): Builder = apply { this.sessionId = sessionId }

        fun liveStreamId(liveStreamId: Long?): Builder = apply { this.liveStreamId = liveStreamId }

        override fun build(): PollingToolbarFragment {
            val fragment = super.build()
            fragment.requireArguments().putLong(ARG_COMPONENT_ID, componentId)
            fragment.requireArguments().putLong(ARG_SESSION_ID, sessionId ?: -1L)
            fragment.requireArguments().putLong(ARG_LIVE_STREAM_ID, liveStreamId ?: -1L)
            return fragment
        }
    }

    companion object {
        private const val ARG_COMPONENT_ID = "componentId"
        private const val ARG_SESSION_ID = "sessionId"
        private const val ARG_LIVE_STREAM_ID = "liveStreamId"
    }
}
