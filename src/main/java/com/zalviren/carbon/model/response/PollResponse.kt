/*
 * Backend response with a single poll; the poll is null by default.
 */
package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Poll

data class PollResponse(val poll: Poll? = null) : BaseResponse()
