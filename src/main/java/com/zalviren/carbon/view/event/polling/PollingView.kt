package com.zalviren.carbon.view.event.polling

import com.zalviren.carbon.model.entity.Poll
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView

interface PollingView : BaseToolbarFragmentView {

    /** The polls with the option the user chose in each, by poll id. */
    fun showPolls(polls: List<Poll>, chosenOptionIds: Map<Long, Long>)
}
