package com.zalviren.carbon.provider.manager.segment

import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.model.base.WhatsUpItem
import com.zalviren.carbon.model.chatkit.Conversation
import com.zalviren.carbon.model.entity.Announcement
import com.zalviren.carbon.model.entity.Attendee
import com.zalviren.carbon.model.entity.Component
import com.zalviren.carbon.model.entity.Item
import com.zalviren.carbon.model.entity.Property
import com.zalviren.carbon.model.entity.Session
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.model.entity.VideoRoom
import com.zalviren.carbon.provider.helper.CarbonAppInfoHelper
import com.zalviren.carbon.provider.helper.ComponentHelper
import com.zalviren.carbon.provider.helper.EventHelper
import com.zalviren.carbon.provider.helper.ListItemHelper
import com.zalviren.carbon.provider.helper.SessionHelper
import com.zalviren.carbon.provider.helper.UserHelper
import com.zalviren.carbon.provider.manager.session.SessionManager
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.bugsnag.android.Bugsnag
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.drarerex.frame.provider.helper.AppInfoHelper
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.manager.telemetry.Telemetry
import io.reactivex.Completable
import io.reactivex.Single

/**
 * Segment manager
 */

class SegmentManager : CarbonTelemetryListener, Telemetry<SegmentEvent> {
    companion object {
        @JvmField
        val instance = SegmentManager()
    }

    /**
     * Looked up on every access instead of being cached, so no Segment client is held by this
     * object.
     */
    private val analytics: Analytics
        get() {
            return Analytics.with(CarbonApp.getInstance())
        }

    /**
     * Read from SessionManager on each access, so a user change between calls is picked up.
     */
    private val myself: User
        get() = SessionManager.getCurrentUser()

    /**
     * A fresh Traits object is built on each subscription, and only after the notification token
     * is emitted. If the token Single fails, every identify built on these traits fails too.
     */
    private val anonymousTraits: Single<Traits>
        get() = CarbonAppInfoHelper.getNotificationFcmToken().flatMap { notificationKey ->
            val traits = Traits()
            traits.putValue("app_id", CarbonAppInfoHelper.getAppId())
            traits.putValue("app_name", ResourceHelper.getStringById(R.string.app_name))
            traits.putValue("app_version", AppInfoHelper.getVersionName())
            traits.putValue("version", 1)
            traits.putValue("platform", "android")
            traits.putValue("user_language", AppInfoHelper.getLanguage())
            traits.putValue("bugsnag_id", Bugsnag.getUser().id)
            traits.putValue("notification_key", notificationKey)
            Single.just(traits)
        }

    // if we don't specify these null values, segment doesn't add them at all.
    private fun getUserTraits(user: User): Single<Traits> =
        anonymousTraits.flatMap { traits ->
            Single.just(
                traits.also {
                    // These user keys are added after the anonymous ones, so a user trait replaces
                    // an anonymous trait with the same key.
                    it.putName(user.fullName)
                    it.putValue("first_name", user.firstName)
                    it.putValue("last_name", user.lastName)
                    it.putValue("address", user.placeAddress)
                    it.putValue("email", user.email)
                    it.putValue("id", user.id)
                }
            )
        }

    /**
     * Identify is sent as a side effect inside flatMapCompletable, so the Completable finishes
     * once the call is queued. It does not wait for delivery.
     */
    fun identifyAsync(user: User): Completable {
        return getUserTraits(
            user
        ).flatMapCompletable { traits ->
            analytics.identify(user.id.toString(), traits, null)
            Completable.complete()
        }
    }

    /**
     * Passing a null user id keeps the device anonymous while still sending the app and device
     * traits.
     */
    fun identifyAnonymousUserAsync(): Completable {
        return anonymousTraits.flatMapCompletable { traits ->
            analytics.identify(null, traits, null)
            Completable.complete()
        }
    }

    private fun getAppActionKey(action: String): String =
        ActionKeyBuilder().addPart("app").addPart(action).build()

    private fun getChatMessageSendKey(parent: String): String =
        ActionKeyBuilder().addPart("event").addPart(parent).addPart("chat_message").addPart("send").build()

    private fun getErrorActionKey(type: String): String =
        ActionKeyBuilder().addPart("app").addPart("error").addPart(type).build()

    private fun getEventActionKey(action: String): String =
        ActionKeyBuilder().addPart("event").addPart(action).build()

    private fun getEventClickKey(itemType: String): String =
        ActionKeyBuilder().addPart("event").addPart(itemType).addPart("click").build()

    /**
     * Nests the keys: "<itemType> content" is built as one part, then wrapped as "event", that
     * part, "view".
     */
    private fun getEventContentViewKey(itemType: String): String =
        getEventViewKey(ActionKeyBuilder().addPart(itemType).addPart("content").build())

    private fun getEventItemClickKey(child: String): String =
        ActionKeyBuilder().addPart("event").addPart("item").addPart(child).addPart("click").build()

    private fun getEventLiveStreamClickKey(itemType: String): String =
        ActionKeyBuilder().addPart("event").addPart("live_stream").addPart(itemType).addPart("click").build()

    private fun getEventSessionClickKey(child: String): String =
        ActionKeyBuilder().addPart("event").addPart("session").addPart(child).addPart("click").build()

    private fun getEventStreamWatchingKey(itemType: String): String =
        ActionKeyBuilder().addPart("event").addPart(itemType).addPart("watch").addPart("ping").build()

    private fun getEventViewKey(itemType: String): String =
        ActionKeyBuilder().addPart("event").addPart(itemType).addPart("view").build()

    private fun getQrActionKey(type: String): String =
        ActionKeyBuilder().addPart("event").addPart("attendee").addPart("qr").addPart(type).build()

    private fun getUserActionKey(action: String): String =
        ActionKeyBuilder().addPart("user").addPart(action).build()

    /**
     * Both null and unrecognised types map to 0.
     */
    private fun getSegmentGatheringType(gatheringType: String?): Int {
        return when (gatheringType) {
            "event" -> 1
            "community" -> 2
            else -> 0
        }
    }

    /**
     * Unrecognised providers map to an empty string, not to null. "password" is reported as
     * "email".
     */
    private fun getSegmentLoginProviderType(providerType: String): String {
        return when (providerType) {
            "linkedin.com" -> "linkedin"
            "google.com" -> "google"
            "facebook.com" -> "facebook"
            "sso" -> "sso"
            "password" -> "email"
            else -> ""
        }
    }

    private fun getEventProperties(eventId: Long?): Map<String, Any?> {
        // A null id skips the lookup and passes a null event on.
        return getEventProperties(eventId?.let { EventHelper.getEvent(it) })
    }

    private fun getInsideEventProperties(): MutableMap<String, Any?> {
        // Returned mutable so callers can append keys. event_id is null when no inside event is
        // set.
        return mutableMapOf<String, Any?>("event_id" to EventHelper.getInsideEvent()?.id)
    }

    /**
     * Every key is always present, holding null when the component or its event cannot be found.
     * LinkedHashMap keeps the keys in insertion order.
     */
    private fun getComponentChildClickProperties(id: Long?, componentId: Long?): MutableMap<String, Any?> {
        val component = componentId?.let { ComponentHelper.getComponent(it) }
        val event = component?.let { EventHelper.getEvent(it.eventId) }

        val properties = LinkedHashMap<String, Any?>()
        properties["id"] = id
        properties["event_id"] = event?.id
        properties["event_name"] = event?.name
        properties["component_id"] = component?.id
        properties["component_name"] = component?.name
        properties["feature_type_id"] = component?.featureTypeId
        return properties
    }

    private fun getConversationProperties(
        conversation: Conversation,
        addedUserIds: Array<String>? = null
    ): MutableMap<String, Any?> {
        val properties = getInsideEventProperties()
        val users = ArrayList<Map<String, Any?>>()
        val currentUser = myself

        // only the added users if given, otherwise every member of the conversation
        val userIdsToSend: List<Long?> = addedUserIds?.map { it.toLongOrNull() } ?: conversation.memberIds
        for (userId in userIdsToSend) {
            // Ids that don't parse as numbers are skipped rather than sent as null.
            if (userId == null) continue
            // The current user is never listed, even when explicitly passed in addedUserIds.
            if (userId != currentUser.id) {
                val userProperties = Properties()
                userProperties["id"] = userId
                userProperties["name"] = UserHelper.getUser(userId)?.fullName
                users.add(userProperties)
            }
        }
        properties["users"] = users
        properties["conversation_id"] = conversation.id
        return properties
    }

    private fun getInternalLinkParentProperties(parentSessionId: Long?, parentItemId: Long?): MutableMap<String, Any?> {
        var properties: MutableMap<String, Any?> = LinkedHashMap()
        // The session takes precedence. Ids of zero or below count as absent. If the session id is
        // positive but not found, the item id is not tried and the map stays empty.
        if (parentSessionId != null && parentSessionId > 0L) {
            val session = SessionHelper.getSession(parentSessionId)
            if (session != null) {
                properties = getComponentChildClickProperties(session.id, session.componentId)
                properties["name"] = session.name
                properties["type"] = "Session"
            }
        } else if (parentItemId != null && parentItemId > 0L) {
            val item = ListItemHelper.getItem(parentItemId)
            if (item != null) {
                properties = getComponentChildClickProperties(item.id, item.componentId)
                properties["name"] = item.name
                properties["type"] = "Item"
            }
        }
        return properties
    }

    private fun getExternalLinkClickProperties(
        parentSessionId: Long?,
        parentItemId: Long?,
        property: Property
    ): MutableMap<String, Any?> {
        // Parent keys (id, name, type and the event and component fields) come first. The target_*
        // keys are added after them and never overwrite them.
        val properties = getInternalLinkParentProperties(parentSessionId, parentItemId)
        properties["target_id"] = property.id
        properties["target_name"] = property.name
        properties["target_type"] = "Property"
        return properties
    }

    private fun getInternalLinkClickItemProperties(
        parentSessionId: Long?,
        parentItemId: Long?,
        item: Item
    ): MutableMap<String, Any?> {
        val properties = getInternalLinkParentProperties(parentSessionId, parentItemId)
        properties["target_component_id"] = item.componentId
        val component = item.component
        properties["target_component_name"] = component?.name
        properties["target_id"] = item.id
        properties["target_name"] = item.name
        // items of a session-type component are reported as sessions
        properties["target_type"] = if (component?.typeId == 2) "Session" else "Item"
        return properties
    }

    private fun getInternalLinkClickSessionProperties(
        parentSessionId: Long?,
        parentItemId: Long?,
        session: Session
    ): MutableMap<String, Any?> {
        val properties = getInternalLinkParentProperties(parentSessionId, parentItemId)
        properties["target_component_id"] = session.componentId
        properties["target_component_name"] = session.component?.name
        properties["target_id"] = session.id
        properties["target_name"] = session.name
        properties["target_type"] = "Session"
        return properties
    }

    private fun getInternalLinkClickVideoRoomProperties(
        parentSessionId: Long?,
        parentItemId: Long?,
        videoRoom: VideoRoom
    ): MutableMap<String, Any?> {
        val properties = getInternalLinkParentProperties(parentSessionId, parentItemId)
        val component = ComponentHelper.getComponent(videoRoom.componentId)
        properties["target_component_id"] = videoRoom.componentId
        properties["target_component_name"] = component?.name
        properties["target_id"] = videoRoom.id
        properties["target_name"] = videoRoom.name
        properties["target_type"] = "VideoRoom"
        return properties
    }

    private fun getWhatsUpClickProperties(whatsUpItem: WhatsUpItem): MutableMap<String, Any?> {
        val properties = LinkedHashMap<String, Any?>()
        val insideEvent = EventHelper.getInsideEvent()
        properties["event_id"] = insideEvent?.id
        properties["event_name"] = insideEvent?.name

        // Unknown types leave only the event keys. If the object does not match the cast for its
        // type, the target fields are null, but target_type is still set.
        when (whatsUpItem.whatsUpType) {
            1 -> {
                val session = whatsUpItem as? Session
                properties["target_component_id"] = session?.component?.id
                properties["target_component_name"] = session?.component?.name
                properties["target_id"] = session?.id
                properties["target_name"] = session?.name
                properties["target_type"] = "Session"
            }
            2 -> {
                val attendee = whatsUpItem as? Attendee
                properties["target_component_id"] = attendee?.component?.id
                properties["target_component_name"] = attendee?.component?.name
                properties["target_id"] = attendee?.id
                properties["target_name"] = attendee?.user?.fullName
                properties["target_type"] = "Attendee"
            }
            3 -> {
                val announcement = whatsUpItem as? Announcement
                properties["target_component_id"] = announcement?.component?.id
                properties["target_component_name"] = announcement?.component?.name
                properties["target_id"] = announcement?.id
                properties["target_name"] = announcement?.title
                properties["target_type"] = "Announcement"
            }
            4 -> {
                val item = whatsUpItem as? Item
                properties["target_component_id"] = item?.component?.id
                properties["target_component_name"] = item?.component?.name
                properties["target_id"] = item?.id
                properties["target_name"] = item?.name
                properties["target_type"] = "Item"
            }
        }
        return properties
    }

    private fun innerTrackComponentClick(singleComponent: Single<Component>): Completable {
        return singleComponent.flatMapCompletable { component ->
            val segmentEvent = SegmentEvent(
                getEventClickKey("component"),
                "Feature Clicked"
            )
            // If the component's event cannot be found, the event is still logged, but without
            // properties.
            EventHelper.getEvent(component.eventId)?.also { event ->
                val properties = LinkedHashMap<String, Any?>()
                properties["type"] = "Component"
                properties["event_id"] = event.id
                properties["event_name"] = event.name
                properties["component_id"] = component.id
                properties["component_name"] = component.name
                properties["feature_type_id"] = component.featureTypeId
                segmentEvent.properties = properties
            }
            logAsync(segmentEvent)
        }
    }

    fun trackAddContactAsync(user: User): Completable {
        // The event is built on subscribe, not on call. An exception thrown while building it is
        // routed to onError by Single.create, and is not thrown to the caller.
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(
                ActionKeyBuilder().addPart("connection").addPart("contact").addPart("add")
                    .build(), "Contact Added"
            )
            // Starts from the inside-event map, so event_id comes before the contact fields.
            val properties = getInsideEventProperties()
            properties["name"] = user.fullName
            properties["type"] = "User"
            properties["id"] = user.id
            event.properties = properties
            emitter.onSuccess(event)
        }
            .flatMapCompletable { segmentEvent -> logAsync(segmentEvent) }
    }

}
