/*
 * The calls the Q&A page makes: set the page's ids, load questions, and ask one.
 */
package com.zalviren.carbon.view.event.qanda

import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter

interface QAPresenter : BaseToolbarFragmentPresenter<QAView> {

    fun initQA(componentId: Long, sessionId: Long?, liveStreamId: Long?)

    fun loadQuestions()

    fun askQuestion(questionText: String, anonymous: Boolean)
}
