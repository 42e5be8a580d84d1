/*
 * Holds one page of a paginated collection along with its optional JSON:API meta and link objects,
 * and serves them through FramePaginationHolderModel's getters. Meta and links default to null,
 * can be replaced later by the setters, and @JvmOverloads lets Java callers leave them out.
 */
package com.zalviren.carbon.model.entity.jsonapi

import com.drarerex.frame.model.entity.jsonapi.FramePaginationHolderModel

class PaginationHolder<L : Collection<*>> @JvmOverloads constructor(
        override var paginatedData: L,
        private var metaJsonApi: MetaJsonApi? = null,
        private var linkJsonApi: LinkJsonApi? = null
) : FramePaginationHolderModel<L, PaginationJsonApi, MetaJsonApi, LinkJsonApi> {

    override fun getLinkJsonApi(): LinkJsonApi? {
        return linkJsonApi
    }

    fun setLinkJsonApi(linkJsonApi: LinkJsonApi?) {
        this.linkJsonApi = linkJsonApi
    }

    override fun getMetaJsonApi(): MetaJsonApi? {
        return metaJsonApi
    }

    fun setMetaJsonApi(metaJsonApi: MetaJsonApi?) {
        this.metaJsonApi = metaJsonApi
    }
}
