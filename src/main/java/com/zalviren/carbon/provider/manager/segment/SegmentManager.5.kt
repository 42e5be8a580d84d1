/*
 * Builds an analytics event when a user is added as a contact and passes it to logAsync. The build
 * runs inside a Single, so it happens on each subscription, and the result is turned into a
 * Completable. The event has an action key built from three parts in order, a title, and
 * properties that describe the contact.
 */
package com.zalviren.carbon.provider.manager.segment

import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.drarerex.frame.provider.manager.telemetry.Telemetry
import io.reactivex.Completable
import io.reactivex.Single

class SegmentManager :
        CarbonTelemetryListener,
        Telemetry<SegmentEvent> {

    /**
     * Logs user's added contact.
     *
     * @param user User, which was added as a contact.
     */
    override fun trackAddContactAsync(user: User): Completable {
        // Segment event
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(
                    ActionKeyBuilder()
                            .addPart(SegmentKeys.ACTION_PART_CONNECTION)
                            .addPart(SegmentKeys.ACTION_PART_CONTACT)
                            .addPart(SegmentKeys.ACTION_PART_ADD)
                            .build(),
                    SegmentKeys.ACTION_CONTACT_ADD_TITLE
            )

            // The contact fields are written on top of what getInsideEventProperties returns, so a
            // base entry with the same key would be replaced.
            val properties = getInsideEventProperties()
            properties[SegmentKeys.PROPERTY_NAME] = user.fullName
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_USER
            properties[SegmentKeys.PROPERTY_ID] = user.id

            event.properties = properties
            // Nothing is built or logged until the returned Completable is subscribed. After that,
            // flatMapCompletable hands this event to logAsync.
            emitter.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }
}
