/*
 * Data event reporting whether a community exists, compared by that flag.
 */
package com.zalviren.carbon.model.event

data class UpdateCommunityExistenceEvent(val hasCommunity: Boolean)
