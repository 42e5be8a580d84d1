/*
 * The calls the polls page makes: set the page's ids, load polls and answers, and vote.
 */
package com.zalviren.carbon.view.event.polling

import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter

interface PollingPresenter : BaseToolbarFragmentPresenter<PollingView> {

    fun initPolling(componentId: Long, sessionId: Long?, liveStreamId: Long?)

    fun loadPolls()

    fun vote(pollId: Long, optionId: Long)
}
