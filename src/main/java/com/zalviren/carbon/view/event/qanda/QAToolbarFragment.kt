/*
 * The Q&A page of the player. initDagger builds the presenter from the home controller component.
 * onViewCreated binds the views, wires the send button to askQuestion, and hands the page ids to
 * initQA through withPageIds. showQuestions rebuilds two lists, approved and waiting, with the
 * same row builder. It shows the waiting title only when some of the user's questions are waiting,
 * and the empty text only when there are no approved questions. onQuestionSent resets the form
 * once the presenter reports success.
 */
package com.zalviren.carbon.view.event.qanda

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalviren.carbon.R
import com.zalviren.carbon.model.entity.Question
import com.zalviren.carbon.view.event.PlayerPageToolbarFragment
import com.zalviren.carbon.view.home.HomeActivity
import com.drarerex.frame.view.helper.MultiStateFrameLayout

/**
 * The player's Q&A page: the questions asked so far, the user's own waiting for approval, and a
 * field to ask one, anonymously when the switch is on.
 */
class QAToolbarFragment : PlayerPageToolbarFragment<QAView, QAPresenter>(), QAView {

    /**
     * Built in initDagger, not injected. Because it is lateinit, initPresenter throws if it runs
     * before initDagger.
     */
    private lateinit var presenterQA: QAPresenter

    private lateinit var layoutQuestions: LinearLayout
    private lateinit var layoutWaiting: LinearLayout
    private lateinit var textWaitingTitle: View
    private lateinit var textEmpty: View
    private lateinit var editQuestion: EditText
    private lateinit var checkAnonymous: CompoundButton

    override fun initDagger() {
        super.initDagger()
        presenterQA = QAPresenterImpl(HomeActivity.getHomeControllerComponent().eventInteractor())
    }

    override fun initPresenter(): QAPresenter = presenterQA

    override fun initBaseView(): QAView = this

    override fun initLayoutId(): Int = R.layout.fragment_qa_toolbar

    override fun initMultiStateLayout(): MultiStateFrameLayout? = view?.findViewById(R.id.multiStateFrameLayoutQA)

    override fun initToolbarTitle(): String = getString(R.string.player_q_and_a)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        layoutQuestions = view.findViewById(R.id.layout_qa_questions)
        layoutWaiting = view.findViewById(R.id.layout_qa_waiting)
        textWaitingTitle = view.findViewById(R.id.text_qa_waiting_title)
        textEmpty = view.findViewById(R.id.text_qa_empty)
        editQuestion = view.findViewById(R.id.edit_qa_question)
        checkAnonymous = view.findViewById(R.id.check_qa_anonymous)
        // The text and the switch are read at tap time, so each send uses what is on screen at
        // that moment.
        view.findViewById<View>(R.id.button_qa_send).setOnClickListener {
            presenterQA.askQuestion(editQuestion.text.toString(), checkAnonymous.isChecked)
        }
        super.onViewCreated(view, savedInstanceState)

        // The function reference matches initQA's (componentId, sessionId, liveStreamId)
        // parameters.
        withPageIds(presenterQA::initQA)
    }

    override fun showQuestions(questions: List<Question>, waitingQuestions: List<Question>) {
        fillQuestions(layoutQuestions, questions)
        fillQuestions(layoutWaiting, waitingQuestions)
        textWaitingTitle.visibility = if (waitingQuestions.isEmpty()) View.GONE else View.VISIBLE
        // The empty text depends only on approved questions, so it can appear above a non-empty
        // waiting list.
        textEmpty.visibility = if (questions.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun fillQuestions(layout: LinearLayout, questions: List<Question>) {
        // The layout is cleared first, so each call replaces the rows instead of adding to them.
        layout.removeAllViews()
        val inflater = LayoutInflater.from(layout.context)
        for (question in questions) {
            val row = inflater.inflate(R.layout.item_question, layout, false)
            // Anonymous questions show a fixed label. Otherwise the names are joined with a space
            // and nulls are skipped, so a first name "A" with a null last name shows "A", and two
            // null names show an empty author.
            row.findViewById<TextView>(R.id.text_question_author).text = if (question.isAnonymous)
                getString(R.string.qa_anonymous)
            else
                listOfNotNull(question.firstName, question.lastName).joinToString(" ")
            row.findViewById<TextView>(R.id.text_question_text).text = question.text
            layout.addView(row)
        }
    }

    override fun onQuestionSent() {
        // The anonymous switch is reset too, so the next question is not sent anonymously by
        // accident.
        editQuestion.setText("")
        checkAnonymous.isChecked = false
        showToast(R.string.qa_question_sent)
    }

    class Builder : PageBuilder<Builder, QAToolbarFragment>() {

        /**
         * Only the fragment class is set here; page arguments come from PageBuilder.
         */
        override fun initClass(): Class<QAToolbarFragment> = QAToolbarFragment::class.java
    }
}
