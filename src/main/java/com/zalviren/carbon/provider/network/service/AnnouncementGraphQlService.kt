/*
 * Loads a component's announcements through Apollo as a Single and unwraps the query data to its
 * node list.
 */
package com.zalviren.carbon.provider.network.service

import com.apollographql.apollo.ApolloClient
import com.zalviren.carbon.AnnouncementListQuery
import com.drarerex.frame.provider.network.helper.ApolloHelper
import io.reactivex.Single

class AnnouncementGraphQlService(
    private val apolloClient: ApolloClient
) {

    fun getAnnouncementList(
        componentId: Long
    ): Single<List<AnnouncementListQuery.Node>> {
        return ApolloHelper.querySingle(
            apolloClient,
            AnnouncementListQuery(componentId.toInt())
        )
            .flatMap {
                // Missing data or nodes throw on !!, and flatMap turns that into the Single's
                // error.
                Single.just(it.data!!.announcementsConnection.nodes!!)
            }
    }

}
