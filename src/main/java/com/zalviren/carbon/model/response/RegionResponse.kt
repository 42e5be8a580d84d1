package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Region

/** One region ("region") or a component's list ("regions"). */
class RegionResponse : BaseResponse() {
    var region: Region? = null
    var regions: List<Region> = ArrayList()
}
