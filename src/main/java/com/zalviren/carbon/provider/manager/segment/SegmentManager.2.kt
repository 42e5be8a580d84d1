/*
 * Builds analytics events for user actions (announcements, app install, rate and refer,
 * attachments, attendees, banners, conversations, custom tabs, and event join and leave) and hands
 * each one to logAsync. Most actions come as a pair: an Emit method fills a SegmentEvent with a
 * key, a display name and a property map and passes it to a SingleEmitter, and a Log method
 * returns manager.logAsync for that event. Callers join the pair with Single.create and
 * flatMapCompletable, as the Check methods here do. Attendee clicks run Lookup, then Fetch, then
 * Check: a local lookup first, then a delayed remote fetch only when nothing is found locally, and
 * no event when the attendee is the current user. Event leave runs Lookup, then Check, then Emit,
 * and skips logging when no event can be found.
 */
package com.zalviren.carbon.provider.manager.segment

import com.zalviren.carbon.model.chatkit.Conversation
import com.zalviren.carbon.model.entity.Announcement
import com.zalviren.carbon.model.entity.Attendee
import com.zalviren.carbon.model.entity.Banner
import com.zalviren.carbon.model.entity.CustomTab
import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.model.entity.Item
import com.zalviren.carbon.model.entity.LiveStream
import com.zalviren.carbon.provider.helper.AttendeeHelper
import com.zalviren.carbon.provider.helper.ComponentHelper
import com.zalviren.carbon.provider.helper.EventHelper
import com.zalviren.carbon.provider.helper.SessionHelper
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.manager.telemetry.Telemetry
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Most helpers take the manager as an explicit argument instead of using this, so they can be
 * called from lambdas that only hold a SegmentManager reference.
 */
class SegmentManager : CarbonTelemetryListener, Telemetry<SegmentEvent> {

    private fun trackAnnouncementClickAsyncEmit(
        manager: SegmentManager,
        announcement: Announcement,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        // The key comes from getEventClickKey("announcement"), and the base properties come from
        // the component-child helper using the announcement id and its component id.
        var event = SegmentEvent(
            manager.getEventClickKey("announcement"),
            "Announcement Clicked"
        )
        val properties =
            manager.getComponentChildClickProperties(announcement.id, announcement.componentId)
        // These puts run after the helper returns, so "type" and "name" overwrite any entries with
        // the same keys in the helper's map.
        with(properties) {
            put("type", "Announcement")
            put("name", announcement.title)
        }
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackAnnouncementClickAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackAnnouncementViewAsyncEmit(
        manager: SegmentManager,
        announcement: Announcement,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        // The view event reuses the click-property helper, so it differs from the click event only
        // in its key and display name.
        var event = SegmentEvent(
            manager.getEventViewKey("announcement"),
            "Announcement Viewed"
        )
        val properties =
            manager.getComponentChildClickProperties(announcement.id, announcement.componentId)
        with(properties) {
            put("type", "Announcement")
            put("name", announcement.title)
        }
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackAnnouncementViewAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) =
        manager.logAsync(segmentEvent)

    private fun trackAppInstallAsyncEmit(
        manager: SegmentManager,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        // The install event carries no properties map, only the key and the name.
        emitter.onSuccess(SegmentEvent(manager.getAppActionKey("install"), "App Installed"))
    }

    private fun trackAppInstallAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackAppRateAsyncEmit(
        manager: SegmentManager,
        l: Long?,
        b: Boolean?,
        s: String?,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        val event = SegmentEvent(manager.getAppActionKey("rate"), "App Rated")
        val properties = mutableMapOf<String, Any?>()

        // A positive l is used as the event id, while null, zero or a negative value falls back to
        // the inside event's id, which is null if there is no inside event. For example, l = 42
        // gives event_id 42, and l = 0 gives insideEvent?.id.
        if(l != null && l > 0) {
            properties["event_id"] = l
        } else {
            val insideEvent = EventHelper.getInsideEvent()
            properties["event_id"] = insideEvent?.id
        }
        // is_enjoying and feedback are stored even when they are null, so both keys are always
        // present in this map.
        properties["is_enjoying"] = b
        properties["feedback"] = s
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackAppRateAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackAppReferAsyncEmit(
        manager: SegmentManager,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        val event = SegmentEvent(manager.getAppActionKey("refer"), "App Referred")
        // All of the refer event's properties come from getInsideEventProperties, with nothing
        // added here.
        val properties = manager.getInsideEventProperties()
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackAppReferAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackAttachmentClickAsyncEmit(
        l: Long?,
        manager: SegmentManager,
        l1: Long?,
        item: Item,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        // A non-null, non-zero l selects the session click key, and null or 0 selects the item
        // click key. For example, l = 5 uses getEventSessionClickKey, and l = null uses
        // getEventItemClickKey. Both branches use the same display name.
        var event = if (l != null && l != 0L) {
            SegmentEvent(
                manager.getEventSessionClickKey("attachment"),
                "Attachment Clicked"
            )
        } else {
            SegmentEvent(
                manager.getEventItemClickKey("attachment"),
                "Attachment Clicked"
            )
        }

        // l and l1 are passed to the property helper unchanged, so it receives the same zero or
        // null that chose the key.
        val properties = manager.getInternalLinkClickItemProperties(l, l1, item)
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackAttachmentClickAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    // Builds the attendee from its mini attendee when the full one isn't stored locally
    private fun trackAttendeeClickAsyncLookup(
        l: Long
    ): List<Attendee?> {
        // The single-element list carries a possibly null attendee, because RxJava 2 Single cannot
        // emit null directly.
        var attendee = AttendeeHelper.getAttendee(l)

        if (attendee == null) {
            val miniAttendee = AttendeeHelper.getMiniAttendee(l)
            if (miniAttendee != null) {
                attendee = Attendee(l)
                val component = ComponentHelper.getComponent(miniAttendee.componentId)
                if (component != null) {
                    // A component with typeId 3 is used as the attendee component itself. Any
                    // other component is replaced by the attendee component of the event it
                    // belongs to.
                    val attendeeComponent = if (component.typeId == 3) component
                    else AttendeeHelper.getAttendeeComponentOfEvent(component.eventId)
                    // A missing mini attendee, component or attendee component sets the result
                    // back to null, which makes the fetch step run.
                    if (attendeeComponent != null) {
                        attendee.componentId = attendeeComponent.id
                        attendee.user = miniAttendee.user
                    } else {
                        attendee = null
                    }
                } else {
                    attendee = null
                }
            } else {
                attendee = null
            }
        }

        return listOf(attendee)
    }

    private fun trackAttendeeClickAsyncFetch(
        l: Long,
        l1: Long,
        attendees: List<Attendee?>
    ): SingleSource<List<Attendee?>> {
        // A non-null entry from the lookup means the attendee was found locally, so the list
        // passes straight through without a network call.
        val attendee = attendees.firstOrNull()
        return if (attendee == null) {
            // The 750 ms delay is scheduled on the Android main thread. getOrFetchAttendeeAsync(l,
            // l1) is subscribed only after the delay ends, and any failure is turned into the -1
            // sentinel instead of failing the chain.
            Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .andThen(
                    AttendeeHelper.getOrFetchAttendeeAsync(
                        l, l1
                    )
                )
                .onErrorResumeNext { throwable: Throwable -> trackAttendeeClickAsyncOnError(throwable) }
                .flatMap { stepAttendee -> trackAttendeeClickAsyncPick(attendees, stepAttendee) }
        } else Single.just(attendees)
    }

    // An attendee with id -1 marks a failed fetch
    private fun trackAttendeeClickAsyncOnError(throwable: Throwable): SingleSource<Attendee> {
        // The error is logged and swallowed, so a failed fetch ends with no event rather than an
        // error reaching the caller.
        Logger.e("Telemetry", "trackAttendeeClickAsync: getOrFetchAttendeeAsync: ", throwable)
        return Single.just(Attendee(-1))
    }

    private fun trackAttendeeClickAsyncPick(
        attendees: List<Attendee?>,
        stepAttendee: Attendee
    ): SingleSource<List<Attendee?>> {
        // A real fetched id replaces the list. The -1 sentinel keeps the original list, which on
        // this path holds null, so Check then logs nothing. For example, a fetched id of 17 gives
        // [attendee 17], and an id of -1 gives [null].
        return if (stepAttendee.id != -1L) Single.just(listOf(stepAttendee))
        else Single.just(attendees)
    }

    private fun trackAttendeeClickAsyncCheck(
        manager: SegmentManager,
        attendees: List<Attendee?>
    ): Completable {
        val attendee = attendees.firstOrNull()
        // No event is logged for a missing attendee or for an attendee whose user id matches
        // getMyself().id. Completable.complete() lets the caller's chain finish normally in both
        // cases.
        return if (attendee != null && attendee.user.id != manager.getMyself().id) {
            Single.create { emitter: SingleEmitter<SegmentEvent> -> manager.trackAttendeeClickAsyncEmit(manager, attendee, emitter) }
                .flatMapCompletable { event -> manager.trackAttendeeClickAsyncLog(manager, event) }
        } else Completable.complete()
    }

    private fun trackAttendeeClickAsyncEmit(
        manager: SegmentManager,
        attendee: Attendee,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        var event = SegmentEvent(
            manager.getEventClickKey("attendee"),
            "Attendee Clicked"
        )
        // The same component-child helper is used here as for announcements, with the attendee's
        // id and its componentId.
        val properties =
            manager.getComponentChildClickProperties(attendee.id, attendee.componentId)
        with(properties) {
            put("type", "Attendee")
            // The name comes from the attendee's user fullName, which the lookup path copies from
            // the mini attendee.
            put("name", attendee.user.fullName)
        }
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackAttendeeClickAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackBannerClickAsyncEmit(
        manager: SegmentManager,
        banner: Banner?,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        // banner may be null. Every access is null-safe, so a null banner still produces an event,
        // with null eventId, id and name.
        var event = SegmentEvent(
            manager.getEventClickKey("banner"),
            "Banner Clicked"
        )
        // Event-level properties are built from the banner's eventId rather than from a component,
        // and then id, name and type are added on top.
        val properties = manager.getEventProperties(banner?.eventId)
        with(properties) {
            put("id", banner?.id)
            put("name", banner?.name)
            put("type", "Banner")
        }
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackBannerClickAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackBannerViewAsyncEmit(
        manager: SegmentManager,
        banner: Banner?,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        // The banner view event builds the same properties as the banner click event, using the
        // view key instead of the click key.
        var event = SegmentEvent(
            manager.getEventViewKey("banner"),
            "Banner Viewed"
        )
        val properties = manager.getEventProperties(banner?.eventId)
        with(properties) {
            put("id", banner?.id)
            put("name", banner?.name)
            put("type", "Banner")
        }
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackBannerViewAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackConversationDeleteAsyncEmit(
        manager: SegmentManager,
        conversation: Conversation,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        // Conversation keys are built directly with ActionKeyBuilder rather than the manager's key
        // helpers. The parts are joined in the order they are added: conversation, then delete.
        var event = SegmentEvent(
            ActionKeyBuilder()
                .addPart("conversation")
                .addPart("delete")
                .build(), "Conversation Deleted"
        )
        val properties = manager.getConversationProperties(conversation)
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackConversationDeleteAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackConversationReportClickAsyncEmit(
        manager: SegmentManager,
        conversation: Conversation,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        // This key has three parts, conversation, report and click, in that order.
        var event = SegmentEvent(
            ActionKeyBuilder()
                .addPart("conversation")
                .addPart("report")
                .addPart("click")
                .build(), "Conversation Reported"
        )
        val properties = manager.getConversationProperties(conversation)
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackConversationReportClickAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackConversationStartAsyncEmit(
        manager: SegmentManager,
        conversation: Conversation,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        var event = SegmentEvent(
            ActionKeyBuilder()
                .addPart("conversation")
                .addPart("start")
                .build(), "Conversation Started"
        )
        val properties = manager.getConversationProperties(conversation)
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackConversationStartAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackConversationUserAddAsyncEmit(
        manager: SegmentManager,
        conversation: Conversation,
        addedUserIds: Array<String>,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        var event = SegmentEvent(
            ActionKeyBuilder()
                .addPart("conversation")
                .addPart("user")
                .addPart("add")
                .build(), "Conversation User Added"
        )
        // addedUserIds goes to the two-argument getConversationProperties overload, which the
        // other conversation events do not use.
        val properties = manager.getConversationProperties(conversation, addedUserIds)
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackConversationUserAddAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    /**
     * properties is a holder owned by the caller. This method may replace its element, so after
     * the call the caller sees the final map that was sent.
     */
    private fun trackCustomTabClickAsyncEmit(
        l: Long?,
        properties: Ref.ObjectRef<MutableMap<String, Any?>>,
        manager: SegmentManager,
        customTab: CustomTab,
        l1: Long?,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        var event: SegmentEvent
        if (l != null && l != 0L) {
            val session = SessionHelper.getSession(l)
            // In the session branch the map is rebuilt from the session. A session that cannot be
            // found gives null id, componentId and name.
            properties.element =
                manager.getComponentChildClickProperties(session?.id, session?.componentId)
            properties.element["name"] = session?.name
            properties.element["type"] = "Session"
            event = SegmentEvent(
                manager.getEventSessionClickKey("custom_tab"),
                "Custom Tab Clicked"
            )
        } else {
            // The default Realm is closed by use after the live stream is copied out. This branch
            // requires l1 to be non-null, because the !! fails otherwise.
            Realm.getDefaultInstance().use { realm ->
                val liveStream =
                    RealmInteractorImpl.getAndCopyFromRealmById(realm, LiveStream::class.java, l1!!)
                // When no live stream is found, properties.element keeps whatever map the caller
                // placed in the holder, and type, name and custom_tab are written into that map.
                if (liveStream != null) {
                    properties.element =
                        manager.getComponentChildClickProperties(liveStream.id, liveStream.componentId)
                }
            }
            properties.element["type"] = "LiveStream"
            // The name is copied from the "component_name" entry, so it is null when the map has
            // no such entry.
            properties.element["name"] = properties.element["component_name"]
            event = SegmentEvent(
                manager.getEventLiveStreamClickKey("custom_tab"),
                "Custom Tab Clicked"
            )
        }
        // The tab's name and url go under a nested "custom_tab" map instead of at the top level.
        with(properties.element) {
            val customTabProperties = HashMap<String, String>()
            customTabProperties["name"] = customTab.name
            customTabProperties["url"] = customTab.url

            put("custom_tab", customTabProperties)
        }
        event.properties = properties.element

        emitter.onSuccess(event)
    }

    private fun trackCustomTabClickAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackEventJoinAsyncEmit(
        manager: SegmentManager,
        l: Long?,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        var event = SegmentEvent(manager.getEventActionKey("join"), "Event Joined")
        // A null l gives a null entity, and getEventProperties and getSegmentGatheringType are
        // still called with nulls.
        val eventEntity = if (l != null) EventHelper.getEvent(l) else null
        val properties = manager.getEventProperties(eventEntity)
        with(properties) {
            put("type", "Event")
            put("gathering_type", manager.getSegmentGatheringType(eventEntity?.gatheringType))
        }
        event.properties = properties

        emitter.onSuccess(event)
    }

    private fun trackEventJoinAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

    private fun trackEventLeaveAsyncLookup(
        event: Event?
    ): List<Event?> {
        // The explicit event is used first, then the inside event. Wrapping it in a list lets a
        // null reach Check without breaking the stream.
        return listOf(event ?: EventHelper.getInsideEvent())
    }

    private fun trackEventLeaveAsyncCheck(
        manager: SegmentManager,
        events: List<Event?>
    ): Completable {
        val event = events.firstOrNull()
        // No event is logged when neither an explicit event nor an inside event exists.
        return if(event == null) Completable.complete()
        else Single.create { emitter: SingleEmitter<SegmentEvent> -> manager.trackEventLeaveAsyncEmit(manager, event, emitter) }
            .flatMapCompletable { event1 -> manager.trackEventLeaveAsyncLog(manager, event1) }
    }

    private fun trackEventLeaveAsyncEmit(
        manager: SegmentManager,
        event0: Event?,
        emitter: SingleEmitter<SegmentEvent>
    ) {
        val event = SegmentEvent(manager.getEventActionKey("leave"), "Event Left")
        val eventProperties = manager.getEventProperties(event0)
        // The leave event adds only "type" to the event properties. Unlike join, it has no
        // gathering_type.
        eventProperties["type"] = "Event"
        event.properties = eventProperties

        emitter.onSuccess(event)
    }

    private fun trackEventLeaveAsyncLog(manager: SegmentManager, segmentEvent: SegmentEvent) = manager.logAsync(segmentEvent)

}
