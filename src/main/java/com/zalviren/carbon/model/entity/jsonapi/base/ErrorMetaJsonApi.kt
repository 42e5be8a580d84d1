package com.zalviren.carbon.model.entity.jsonapi.base

import com.squareup.moshi.Json
import com.zalviren.carbon.model.entity.jsonapi.SessionConflictJsonApi

/**
 * The `meta` of a JSON:API error; for a session conflict, `data` holds the conflicting sessions.
 */
class ErrorMetaJsonApi {

    @Json(name = "data")
    var arrayDocumentData: List<SessionConflictJsonApi>? = null
}
