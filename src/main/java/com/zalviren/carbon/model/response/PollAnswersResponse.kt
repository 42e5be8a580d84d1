package com.zalviren.carbon.model.response

class PollAnswersResponse : BaseResponse()
