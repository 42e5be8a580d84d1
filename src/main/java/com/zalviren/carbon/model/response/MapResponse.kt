package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Map

/** One map ("map") or a component's list ("maps"). */
class MapResponse : BaseResponse() {
    var map: Map? = null
    var maps: List<Map> = ArrayList()
}
