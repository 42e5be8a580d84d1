/*
 * Builds SegmentEvent objects for user and app actions and hands each one to an RxJava
 * SingleEmitter, alongside matching log functions that cast the event to TelemetryEvent and pass
 * it to logAsync. The event kinds cover event refresh and uptime, link clicks, chat messages,
 * views and clicks on items, live streams, maps and posts, language change, and login and logout.
 * Most emit functions follow one pattern: build an action key with a key helper, build a property
 * map with a shared property helper, add "type" and "name" entries, then call onSuccess once.
 * Login and logout also have helpers that load the current user and pass it to identifyAsync.
 */
package com.zalviren.carbon.provider.manager.segment

import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.model.entity.Item
import com.zalviren.carbon.model.entity.LiveStream
import com.zalviren.carbon.model.entity.Post
import com.zalviren.carbon.model.entity.Property
import com.zalviren.carbon.model.entity.Session
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.model.entity.VideoRoom
import com.zalviren.carbon.provider.helper.ListItemHelper
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.drarerex.frame.provider.manager.telemetry.Telemetry
import com.drarerex.frame.provider.manager.telemetry.TelemetryEvent
import io.reactivex.SingleEmitter
import io.realm.Realm

/**
 * All emit and log functions are private, so other members of the class reach them and wire each
 * emit function's Single to its log function.
 */
class SegmentManager : CarbonTelemetryListener, Telemetry<SegmentEvent> {

    /**
     * The key is built from "hard_refresh". getEventProperties must return a mutable map, since
     * "type" is written into it afterwards and replaces any "type" the helper already set.
     */
    private fun emitEventRefresh(event: Event, emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getEventActionKey("hard_refresh"), "Event Refreshed")
        val properties = getEventProperties(event)
        properties["type"] = "Event"
        segmentEvent.properties = properties
        emitter.onSuccess(segmentEvent)
    }

    /**
     * The cast sets the static type of the argument to TelemetryEvent for logAsync, and every log
     * function here repeats this cast.
     */
    private fun logEventRefresh(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    /**
     * This works from an id alone through the Long overload of getEventProperties, so no Event
     * entity is needed; otherwise it matches the refresh event.
     */
    private fun emitEventUptime(eventId: Long, emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getEventActionKey("uptime"), "Event Uptime")
        val properties = getEventProperties(eventId)
        properties["type"] = "Event"
        segmentEvent.properties = properties
        emitter.onSuccess(segmentEvent)
    }

    private fun logEventUptime(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    private fun emitExternalLinkClick(parentSessionId: Long?,
                                      parentItemId: Long?,
                                      property: Property,
                                      emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent: SegmentEvent

        // A session id of null or 0 both count as no session. For example, parentSessionId = 0L
        // with parentItemId = 7 takes the item-click key. parentItemId never affects which key is
        // chosen.
        if (parentSessionId != null && parentSessionId != 0L) {
            segmentEvent = SegmentEvent(getEventSessionClickKey("external_link"), "External Link Clicked")
        } else {
            segmentEvent = SegmentEvent(getEventItemClickKey("external_link"), "External Link Clicked")
        }

        // The helper's map is used as is, with no "type" or "name" added here.
        segmentEvent.properties = getExternalLinkClickProperties(parentSessionId, parentItemId, property)
        emitter.onSuccess(segmentEvent)
    }

    private fun logExternalLinkClick(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    /**
     * This is the same session-or-item key rule as the external link function, with
     * "internal_link" as the key part. Only the properties helper differs among the three
     * internal-link functions.
     */
    private fun emitInternalLinkClickItem(parentSessionId: Long?,
                                          parentItemId: Long?,
                                          item: Item,
                                          emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent: SegmentEvent

        if (parentSessionId != null && parentSessionId != 0L) {
            segmentEvent = SegmentEvent(getEventSessionClickKey("internal_link"), "Internal Link Clicked")
        } else {
            segmentEvent = SegmentEvent(getEventItemClickKey("internal_link"), "Internal Link Clicked")
        }

        segmentEvent.properties = getInternalLinkClickItemProperties(parentSessionId, parentItemId, item)
        emitter.onSuccess(segmentEvent)
    }

    private fun logInternalLinkClickItem(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    /**
     * This applies the same null-or-zero session test; the target here is a Session, which goes
     * only to the properties helper.
     */
    private fun emitInternalLinkClickSession(parentSessionId: Long?,
                                             parentItemId: Long?,
                                             session: Session,
                                             emitter: SingleEmitter<SegmentEvent>) {

        val segmentEvent: SegmentEvent

        if (parentSessionId != null && parentSessionId != 0L) {
            segmentEvent = SegmentEvent(getEventSessionClickKey("internal_link"), "Internal Link Clicked")
        } else {
            segmentEvent = SegmentEvent(getEventItemClickKey("internal_link"), "Internal Link Clicked")
        }

        segmentEvent.properties = getInternalLinkClickSessionProperties(parentSessionId, parentItemId, session)
        emitter.onSuccess(segmentEvent)
    }

    private fun logInternalLinkClickSession(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    /**
     * This is the video room variant; the key choice is the same as for the item and session
     * variants.
     */
    private fun emitInternalLinkClickVideoRoom(parentSessionId: Long?,
                                               parentItemId: Long?,
                                               videoRoom: VideoRoom,
                                               emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent: SegmentEvent

        if (parentSessionId != null && parentSessionId != 0L) {
            segmentEvent = SegmentEvent(getEventSessionClickKey("internal_link"), "Internal Link Clicked")
        } else {
            segmentEvent = SegmentEvent(getEventItemClickKey("internal_link"), "Internal Link Clicked")
        }

        segmentEvent.properties = getInternalLinkClickVideoRoomProperties(parentSessionId, parentItemId, videoRoom)
        emitter.onSuccess(segmentEvent)
    }

    private fun logInternalLinkClickVideoRoom(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    private fun emitItemChatMessage(itemId: Long, emitter: SingleEmitter<SegmentEvent>) {
        // The lookup may return null. The event is still emitted, but id, componentId and name
        // then go into the properties as null.
        val item = ListItemHelper.getItem(itemId)
        val segmentEvent = SegmentEvent(getChatMessageSendKey("item"), "Message Sent")
        // The child-click property helper is also used for chat messages, so they carry the same
        // id and component fields as clicks.
        val properties = getComponentChildClickProperties(item?.id, item?.componentId)
        properties["type"] = "Item"
        properties["name"] = item?.name
        segmentEvent.properties = properties

        emitter.onSuccess(segmentEvent)
    }

    private fun logItemChatMessage(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    /**
     * The item click, content view, schedule meeting and view functions differ only in their key
     * and display name; each one sets "type" to "Item" and "name" to the item name.
     */
    private fun emitItemClick(item: Item, emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getEventClickKey("item"), "Item Clicked")
        val properties = getComponentChildClickProperties(item.id, item.componentId)
        properties["type"] = "Item"
        properties["name"] = item.name
        segmentEvent.properties = properties

        emitter.onSuccess(segmentEvent)
    }

    private fun logItemClick(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    private fun emitItemContentView(item: Item, emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getEventContentViewKey("item"), "Item Content Viewed")
        val properties = getComponentChildClickProperties(item.id, item.componentId)
        properties["type"] = "Item"
        properties["name"] = item.name
        segmentEvent.properties = properties

        emitter.onSuccess(segmentEvent)
    }

    private fun logItemContentView(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    private fun emitItemScheduleMeetingClick(item: Item, emitter: SingleEmitter<SegmentEvent>) {
        // Unlike the plain item click, this one uses the item-click key helper with
        // "schedule_meeting".
        val segmentEvent = SegmentEvent(getEventItemClickKey("schedule_meeting"), "Meeting Scheduled")
        val properties = getComponentChildClickProperties(item.id, item.componentId)
        properties["type"] = "Item"
        properties["name"] = item.name
        segmentEvent.properties = properties

        emitter.onSuccess(segmentEvent)
    }

    private fun logItemScheduleMeetingClick(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    private fun emitItemView(item: Item, emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getEventViewKey("item"), "Item Viewed")
        val properties = getComponentChildClickProperties(item.id, item.componentId)
        properties["type"] = "Item"
        properties["name"] = item.name
        segmentEvent.properties = properties

        emitter.onSuccess(segmentEvent)
    }

    private fun logItemView(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    private fun emitLanguageChange(emitter: SingleEmitter<SegmentEvent>) {
        // The key parts are added in the order app, language, change before build.
        val kek = ActionKeyBuilder()
                .addPart("app")
                .addPart("language")
                .addPart("change")
                .build()
        val segmentEvent = SegmentEvent(kek, "App Language Changed")
        // Only the shared inside-event properties are sent; there is no "type" or "name".
        segmentEvent.properties = getInsideEventProperties()

        emitter.onSuccess(segmentEvent)
    }

    private fun logLanguageChange(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    // Emits nothing when the live stream is not stored in Realm.
    private fun emitLiveStreamChatMessage(liveStreamId: Long, emitter: SingleEmitter<SegmentEvent>) {
        // use closes the Realm instance when the block ends. onSuccess runs inside the block, so
        // the live stream and its component are read while the instance is still open. When the
        // lookup returns null, neither onSuccess nor onError is called.
        Realm.getDefaultInstance().use { realm ->
            RealmInteractorImpl
                    .getAndCopyFromRealmById(realm, LiveStream::class.java, liveStreamId)
                    ?.let {
                        val segmentEvent = SegmentEvent(getChatMessageSendKey("live_stream"), "Message Sent")
                        val properties = getComponentChildClickProperties(it.id, it.componentId)
                        properties["type"] = "LiveStream"
                        // The name comes from the related component and is null when there is no
                        // component or it has no name.
                        properties["name"] = it.component?.name
                        segmentEvent.properties = properties

                        emitter.onSuccess(segmentEvent)
                    }
        }
    }

    private fun logLiveStreamChatMessage(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    private fun emitLiveStreamClick(liveStream: LiveStream, emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getEventClickKey("live_stream"), "LiveStream Clicked")
        val properties = getComponentChildClickProperties(liveStream.id, liveStream.componentId)
        properties["type"] = "LiveStream"
        // "name" copies the helper's "component_name" entry, so it is null if the helper did not
        // set that key.
        properties["name"] = properties["component_name"]
        segmentEvent.properties = properties

        emitter.onSuccess(segmentEvent)
    }

    private fun logLiveStreamClick(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    private fun emitLiveStreamView(liveStream: LiveStream, emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getEventViewKey("live_stream"), "LiveStream Viewed")
        val properties = getComponentChildClickProperties(liveStream.id, liveStream.componentId)
        properties["type"] = "LiveStream"
        properties["name"] = properties["component_name"]
        segmentEvent.properties = properties

        emitter.onSuccess(segmentEvent)
    }

    private fun logLiveStreamView(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    private fun emitLiveStreamWatching(liveStream: LiveStream, emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getEventStreamWatchingKey("live_stream"), "Stream Watching")
        val properties = getComponentChildClickProperties(liveStream.id, liveStream.componentId)
        properties["type"] = "LiveStream"
        // Unlike the click and view variants, the name is read from the component directly and
        // falls back to "" when the component or its name is null.
        properties["name"] = liveStream.component?.name ?: ""
        segmentEvent.properties = properties

        emitter.onSuccess(segmentEvent)
    }

    private fun logLiveStreamWatching(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    /**
     * This delegates to getMyself; its result is what identifyMyself expects as a User.
     */
    private fun loadMyself() = getMyself()

    /**
     * The user is passed to identifyAsync; this is separate from the emitted login event.
     */
    private fun identifyMyself(myself: User) = identifyAsync(myself)

    private fun emitLogin(providerType: String, emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getUserActionKey("log_in"), "Logged In")
        // The raw provider type is mapped through getSegmentLoginProviderType before it is sent.
        val providerTypeString = getSegmentLoginProviderType(providerType)
        // The map is read-only and holds exactly one entry, for example {"provider" to the mapped
        // value}. No shared helper properties are included.
        val map = mapOf(Pair("provider", providerTypeString))
        segmentEvent.properties = map

        emitter.onSuccess(segmentEvent)
    }

    private fun logLogin(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    private fun emitLogout(emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getUserActionKey("log_out"), "Logged Out")
        // Logout carries the same shared properties as the language change event.
        segmentEvent.properties = getInsideEventProperties()

        emitter.onSuccess(segmentEvent)
    }

    private fun logLogout(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    /**
     * The entity is written with its full name because plain Map refers to kotlin.collections.Map,
     * which is imported by default.
     */
    private fun emitMapView(map: com.zalviren.carbon.model.entity.Map, emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getEventViewKey("map"), "Map Viewed")
        val properties = getComponentChildClickProperties(map.id, map.componentId)
        properties["type"] = "Map"
        // Unlike live streams and posts, the name here comes from the map entity itself rather
        // than from the component.
        properties["name"] = map.name
        segmentEvent.properties = properties

        emitter.onSuccess(segmentEvent)
    }

    private fun logMapView(event: SegmentEvent) = logAsync(event as TelemetryEvent)

    private fun emitPostClick(post: Post, emitter: SingleEmitter<SegmentEvent>) {
        val segmentEvent = SegmentEvent(getEventClickKey("post"), "Post Clicked")
        val properties = getComponentChildClickProperties(post.id, post.componentId)
        properties["type"] = "Post"
        // As with live streams, "name" mirrors "component_name" from the helper's map, not a field
        // of the post.
        properties["name"] = properties["component_name"]
        segmentEvent.properties = properties

        emitter.onSuccess(segmentEvent)
    }

    /**
     * This follows the same cast-and-logAsync pattern as every other log function in the class.
     */
    private fun logPostClick(event: SegmentEvent) = logAsync(event as TelemetryEvent)
}
