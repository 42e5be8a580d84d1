package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Poll

/**
 * The user's answers to the polls of one place.
 */
data class PollAnswersResponse(val answers: List<Poll.Answer>? = null) : BaseResponse()
