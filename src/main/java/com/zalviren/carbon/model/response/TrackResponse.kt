package com.zalviren.carbon.model.response

import com.zalviren.carbon.model.entity.Track

/** One track ("track") or a component's list ("tracks"). */
class TrackResponse : BaseResponse() {
    var track: Track? = null
    var tracks: List<Track> = ArrayList()
}
