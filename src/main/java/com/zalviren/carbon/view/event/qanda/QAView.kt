/*
 * Declares the screen contract for a questions view: it shows answered and waiting questions and
 * is told when a question was sent.
 */
package com.zalviren.carbon.view.event.qanda

import com.zalviren.carbon.model.entity.Question
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView

interface QAView : BaseToolbarFragmentView {

    fun showQuestions(questions: List<Question>, waitingQuestions: List<Question>)

    fun onQuestionSent()
}
