package com.zalviren.carbon.model.response

class PollListResponse : BaseResponse()
