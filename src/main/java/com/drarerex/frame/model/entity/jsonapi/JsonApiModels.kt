package com.drarerex.frame.model.entity.jsonapi

/** The `links` section of a JSON:API document; `next` is the relative URL of the next page. */
interface LinkJsonApiModel {
    val next: String?
}

/** The pagination part of a JSON:API document's `meta`. */
interface PaginationJsonApiModel {
    val totalCount: Long?
}

/** The `meta` section of a JSON:API document. */
interface MetaJsonApiModel<P : PaginationJsonApiModel> {
    val pagination: P?
}

/** One page of data with the meta and links it came with. */
interface FramePaginationHolderModel<L : Collection<*>, P : PaginationJsonApiModel, M : MetaJsonApiModel<P>, LK : LinkJsonApiModel> {
    var paginatedData: L

    fun getLinkJsonApi(): LK?

    fun getMetaJsonApi(): M?
}
