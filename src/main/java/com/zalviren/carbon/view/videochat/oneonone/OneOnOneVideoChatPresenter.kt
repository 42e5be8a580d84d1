/*
 * Declares the one-on-one video chat presenter: it re-declares base lifecycle members and adds
 * joining a chat by id and preparing the message list for a conversation.
 */
package com.zalviren.carbon.view.videochat.oneonone

import com.zalviren.carbon.view.videochat.base.BaseVideoChatPresenter
import com.drarerex.frame.view.base.BaseView

import io.reactivex.disposables.CompositeDisposable

interface OneOnOneVideoChatPresenter : BaseVideoChatPresenter<OneOnOneVideoChatFragmentView> {
    override fun activityBackPressDelayed()
    override fun attachView(baseView: BaseView?, compositeDisposable: CompositeDisposable)
    override fun detachView(retainView: Boolean)
    fun executeMessagesOpening(conversationId: String)
    fun joinVideoChat(videoChatId: Long)
}
