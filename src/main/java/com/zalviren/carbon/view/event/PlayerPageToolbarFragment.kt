package com.zalviren.carbon.view.event

import com.zalviren.carbon.R
import com.drarerex.frame.view.fragment.BaseFragment
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView

/**
 * A page the player opens over itself (Q&A, polls) for a component and the session or live stream
 * it streams: the back arrow closes it, and withPageIds hands on the ids its builder was given.
 */
abstract class PlayerPageToolbarFragment<V : BaseToolbarFragmentView, P> : BaseToolbarFragment<V, P>() {

    override fun initNavigationIconRes(): Int = R.drawable.ic_arrow_back

    override fun onNavigationClick() {
        requireActivity().onBackPressed()
    }

    /** Hands the component, session and live stream (each of the last two null when not given) to init. */
    protected fun withPageIds(init: (Long, Long?, Long?) -> Unit) {
        val arguments = requireArguments()
        init(arguments.getLong(ARG_COMPONENT_ID),
                arguments.getLong(ARG_SESSION_ID, -1L).takeIf { it > 0 },
                arguments.getLong(ARG_LIVE_STREAM_ID, -1L).takeIf { it > 0 })
    }

    @Suppress("UNCHECKED_CAST")
    abstract class PageBuilder<B : PageBuilder<B, F>, F : PlayerPageToolbarFragment<*, *>> : BaseFragment.CoreBuilder<B, F>() {

        private var componentId: Long = -1L
        private var sessionId: Long? = null
        private var liveStreamId: Long? = null

        fun componentId(componentId: Long): B = apply { this.componentId = componentId } as B

        fun sessionId(sessionId: Long?): B = apply { this.sessionId = sessionId } as B

        fun liveStreamId(liveStreamId: Long?): B = apply { this.liveStreamId = liveStreamId } as B

        override fun build(): F {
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
