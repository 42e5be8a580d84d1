package com.zalviren.carbon.model.entity.jsonapi

import com.drarerex.frame.model.entity.jsonapi.MetaJsonApiModel

/**
 * The `meta` section of a JSON:API document.
 */
class MetaJsonApi : MetaJsonApiModel<PaginationJsonApi> {

    override var pagination: PaginationJsonApi? = null
}
