/*
 * Holds Moshi-mapped page counters read from total_pages and total_count, both nullable and
 * defaulting to null.
 */
package com.zalviren.carbon.model.entity.jsonapi

import com.drarerex.frame.model.entity.jsonapi.PaginationJsonApiModel
import com.squareup.moshi.Json

class PaginationJsonApi : PaginationJsonApiModel {

    @Json(name = "total_pages")
    var totalPages: Int? = null
    @Json(name = "total_count")
    override var totalCount: Long? = null
}
