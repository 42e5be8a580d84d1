/*
 * Presenter contract for a call screen: leave after a delay, and watch chat from a given timestamp
 * on.
 */
package com.zalviren.carbon.view.videochat.base

import com.drarerex.frame.view.fragment.BaseFragmentPresenter

interface BaseVideoChatPresenter<V : BaseVideoChatFragmentView> : BaseFragmentPresenter {
    fun activityBackPressDelayed()
    fun observeChat(observeStartTimestamp: Long)
}
