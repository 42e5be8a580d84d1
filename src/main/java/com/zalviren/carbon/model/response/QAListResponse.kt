/*
 * Gson-mapped reply holding one nullable question-and-answer entity and a list of questions.
 */
package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Question
import com.zalviren.carbon.model.entity.QuestionAndAnswer
import com.google.gson.annotations.SerializedName

data class QAListResponse(
        @SerializedName("question_and_answer")
        val questionAndAnswer: QuestionAndAnswer?,
        val questions: ArrayList<Question> = arrayListOf()
): BaseResponse()
