package com.zalviren.carbon.model.response

class PollResponse : BaseResponse()
