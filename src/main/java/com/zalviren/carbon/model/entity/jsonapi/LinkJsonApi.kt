package com.zalviren.carbon.model.entity.jsonapi

import com.drarerex.frame.model.entity.jsonapi.LinkJsonApiModel

/**
 * The `links` section of a JSON:API document; `next` is the relative URL of the next page.
 */
class LinkJsonApi : LinkJsonApiModel {

    override var next: String? = null
}
