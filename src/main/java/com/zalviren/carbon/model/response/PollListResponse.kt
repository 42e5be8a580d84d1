/*
 * Backend response with a poll list that defaults to null, not empty.
 */
package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Poll

data class PollListResponse(val polls: List<Poll>? = null) : BaseResponse()
