package com.zalviren.carbon.provider.manager.segment

import com.zalviren.carbon.model.chatkit.Conversation
import com.zalviren.carbon.model.entity.CustomTab
import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.model.entity.Item
import com.zalviren.carbon.model.entity.Property
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.drarerex.frame.provider.manager.telemetry.Telemetry
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.realm.Realm

// Segment tracking for conversations, custom tabs, events, links, items
// and language changes; each call builds a SegmentEvent and logs it.
class SegmentManager : CarbonTelemetryListener, Telemetry<SegmentEvent> {

    /**
     * Nothing is built until subscription; the event is then passed to logAsync, whose Completable
     * is returned. An exception thrown inside the create block reaches subscribers as an error.
     */
    override fun trackConversationStartAsync(conversation: Conversation): Completable {
        return Single.create<SegmentEvent> {
            // The key comes from its parts in the order added, so reordering the addPart calls
            // changes the logged action.
            val segmentEvent = SegmentEvent(
                    ActionKeyBuilder()
                            .addPart(SegmentKeys.ACTION_PART_CONVERSATION)
                            .addPart(SegmentKeys.ACTION_PART_START)
                            .build(),
                    SegmentKeys.ACTION_CONVERSATION_START_TITLE
            )
            // Properties are set before onSuccess so the event handed to logAsync already carries
            // them.
            segmentEvent.properties = getConversationProperties(conversation)

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    /**
     * Subscribes the async variant through executeTask; the returned Disposable is the caller's
     * handle for cancelling the tracking.
     */
    override fun trackConversationUserAdd(conversation: Conversation, addedUserIds: Array<String>): Disposable {
        return executeTask(trackConversationUserAddAsync(conversation, addedUserIds))
    }

    override fun trackConversationUserAddAsync(conversation: Conversation, addedUserIds: Array<String>): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    ActionKeyBuilder()
                            .addPart(SegmentKeys.ACTION_PART_CONVERSATION)
                            .addPart(SegmentKeys.ACTION_PART_USER)
                            .addPart(SegmentKeys.ACTION_PART_ADD)
                            .build(),
                    SegmentKeys.ACTION_CONVERSATION_USER_ADD_TITLE
            )
            // The added user ids go into the properties along with the conversation data, unlike
            // the start event.
            segmentEvent.properties = getConversationProperties(conversation, addedUserIds)

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { this.logAsync(it) }
    }

    override fun trackCustomTabClick(parentSessionId: Long?, parentLiveStreamId: Long?, customTab: CustomTab): Disposable {
        return executeTask(trackCustomTabClickAsync(parentSessionId, parentLiveStreamId, customTab))
    }

    override fun trackCustomTabClickAsync(parentSessionId: Long?, parentLiveStreamId: Long?, customTab: CustomTab): Completable {
        // Declared outside the branch so either branch can replace the map. If the live stream
        // lookup finds nothing, this stays an empty map and only type, name and custom tab data
        // are logged.
        var properties: MutableMap<String, Any?> = mutableMapOf()

        return Single.create<SegmentEvent> { emitter ->
            // A parent session takes precedence; otherwise the parent live stream is looked up
            val segmentEvent =
                    if (parentSessionId != null && parentSessionId != StaticFields.EMPTY_LONG) {
                        // A missing session is still logged, with null id, component id and name.
                        val session = SessionHelper.getSession(parentSessionId)
                        properties = getComponentChildClickProperties(session?.id, session?.componentId)
                        properties[SegmentKeys.PROPERTY_NAME] = session?.name
                        properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_SESSION

                        SegmentEvent(
                                getEventSessionClickKey(SegmentKeys.CUSTOM_TAB),
                                SegmentKeys.ACTION_SESSION_CUSTOM_TAB_CLICK_TITLE
                        )
                    } else {
                        // Reaching here with a null parentLiveStreamId makes the not-null
                        // assertion throw; inside Single.create this becomes an error on the
                        // returned Completable, not a crash.
                        Realm.getDefaultInstance().use { realm ->
                            RealmInteractorImpl
                                    .getAndCopyFromRealmById(realm, LiveStream::class.java, parentLiveStreamId!!)
                                    ?.also { liveStream ->
                                        properties = getComponentChildClickProperties(
                                                liveStream.id,
                                                liveStream.componentId
                                        )
                                    }
                        }

                        // Type is set after the lookup because the lookup replaces the whole map.
                        properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_LIVE_STREAM
                        // The name reuses the component-name entry; it is null when the live
                        // stream was not found.
                        properties[SegmentKeys.PROPERTY_NAME] = properties[SegmentKeys.PROPERTY_COMPONENT_NAME]

                        SegmentEvent(
                                getEventLiveStreamClickKey(SegmentKeys.CUSTOM_TAB),
                                SegmentKeys.ACTION_SESSION_CUSTOM_TAB_CLICK_TITLE
                        )
                    }

            // Added after the branch so session and live stream clicks both carry the tab's name
            // and url under one nested key.
            val customTabData = hashMapOf<String, String>()
            customTabData[SegmentKeys.PROPERTY_NAME] = customTab.name
            customTabData[SegmentKeys.PROPERTY_URL] = customTab.url
            // This replaces any CUSTOM_TAB entry the helper may have put in the map.
            properties[SegmentKeys.CUSTOM_TAB] = customTabData

            segmentEvent.properties = properties

            emitter.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackEventJoin(eventId: Long?): Disposable {
        return executeTask(trackEventJoinAsync(eventId))
    }

    override fun trackEventJoinAsync(eventId: Long?): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getEventActionKey(SegmentKeys.ACTION_PART_JOIN),
                    SegmentKeys.ACTION_EVENT_JOIN_TITLE
            )

            // A null eventId skips the lookup. A missing event still produces a logged event, with
            // properties built from null.
            val event = if (eventId != null) {
                EventHelper.getEvent(eventId)
            } else {
                null
            }

            val properties = getEventProperties(event)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_EVENT
            // Gathering type is resolved from the event's value, which is null when no event was
            // found.
            properties[SegmentKeys.PROPERTY_GATHERING_TYPE] = getSegmentGatheringType(event?.gatheringType)

            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackEventRefresh(event: Event?): Disposable {
        return executeTask(trackEventRefreshAsync(event))
    }

    override fun trackEventRefreshAsync(event: Event?): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getEventActionKey(SegmentKeys.ACTION_PART_HARD_REFRESH),
                    SegmentKeys.ACTION_EVENT_REFRESH_TITLE
            )

            // The event is passed as given, so a null event is still tracked.
            val properties = getEventProperties(event)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_EVENT
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackEventUptime(eventId: Long): Disposable {
        return executeTask(trackEventUptimeAsync(eventId))
    }

    override fun trackEventUptimeAsync(eventId: Long): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getEventActionKey(SegmentKeys.ACTION_PART_UPTIME),
                    SegmentKeys.ACTION_EVENT_UPTIME_TITLE
            )

            // Uses the id overload of getEventProperties, so the event is looked up from its id
            // rather than passed in.
            val properties = getEventProperties(eventId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_EVENT
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { this.logAsync(it) }
    }

    override fun trackExternalLinkClick(parentSessionId: Long?, parentItemId: Long?, property: Property): Disposable {
        return executeTask(trackExternalLinkClickAsync(parentSessionId, parentItemId, property))
    }

    override fun trackExternalLinkClickAsync(parentSessionId: Long?, parentItemId: Long?, property: Property): Completable {
        return Single.create<SegmentEvent> {
            // The key and title depend only on whether a real parent session exists. parentItemId
            // is not checked, so any other case is logged as an item click.
            val segmentEvent =
                    if (parentSessionId != null && parentSessionId != StaticFields.EMPTY_LONG) {
                        SegmentEvent(
                                getEventSessionClickKey(SegmentKeys.ACTION_PART_EXTERNAL_LINK),
                                SegmentKeys.ACTION_SESSION_EXTERNAL_LINK_CLICK_TITLE
                        )
                    } else {
                        SegmentEvent(
                                getEventItemClickKey(SegmentKeys.ACTION_PART_EXTERNAL_LINK),
                                SegmentKeys.ACTION_ITEM_EXTERNAL_LINK_CLICK_TITLE
                        )
                    }

            // Both parent ids go to the property builder whichever key was chosen above.
            segmentEvent.properties = getExternalLinkClickProperties(parentSessionId, parentItemId, property)

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackInternalLinkClick(parentSessionId: Long?, parentItemId: Long?, item: Item): Disposable {
        return executeTask(trackInternalLinkClickAsync(parentSessionId, parentItemId, item))
    }

    override fun trackInternalLinkClickAsync(parentSessionId: Long?, parentItemId: Long?, item: Item): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent =
                    if (parentSessionId != null && parentSessionId != StaticFields.EMPTY_LONG) {
                        SegmentEvent(
                                getEventSessionClickKey(SegmentKeys.ACTION_PART_INTERNAL_LINK),
                                SegmentKeys.ACTION_SESSION_INTERNAL_LINK_CLICK_TITLE
                        )
                    } else {
                        SegmentEvent(
                                getEventItemClickKey(SegmentKeys.ACTION_PART_INTERNAL_LINK),
                                SegmentKeys.ACTION_ITEM_INTERNAL_LINK_CLICK_TITLE
                        )
                    }

            segmentEvent.properties = getInternalLinkClickItemProperties(parentSessionId, parentItemId, item)

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackItemChatMessage(itemId: Long): Disposable {
        return executeTask(trackItemChatMessageAsync(itemId))
    }

    override fun trackItemChatMessageAsync(itemId: Long): Completable {
        return Single.create<SegmentEvent> {
            // A missing item still yields a logged event, with null id, component id and name.
            val item = ListItemHelper.getItem(itemId)
            val segmentEvent = SegmentEvent(
                    getChatMessageSendKey(SegmentKeys.ACTION_PART_ITEM),
                    SegmentKeys.ACTION_SESSION_CHAT_MESSAGE_TITLE
            )

            // Component-child properties are the shared base; type and name are added on top, so a
            // later put with the same key overwrites the helper's value.
            val properties = getComponentChildClickProperties(item?.id, item?.componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_ITEM
            properties[SegmentKeys.PROPERTY_NAME] = item?.name
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackItemClick(item: Item): Disposable {
        return executeTask(trackItemClickAsync(item))
    }

    override fun trackItemClickAsync(item: Item): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getEventClickKey(SegmentKeys.ACTION_PART_ITEM),
                    SegmentKeys.ACTION_ITEM_CLICK_TITLE
            )

            // The item is passed in and not null, unlike the chat message path, which looks it up
            // by id.
            val properties = getComponentChildClickProperties(item.id, item.componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_ITEM
            properties[SegmentKeys.PROPERTY_NAME] = item.name
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackItemContentView(item: Item): Disposable {
        return executeTask(trackItemContentViewAsync(item))
    }

    override fun trackItemContentViewAsync(item: Item): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getEventContentViewKey(SegmentKeys.ACTION_PART_ITEM),
                    SegmentKeys.ACTION_ITEM_CONTENT_VIEW_TITLE
            )

            val properties = getComponentChildClickProperties(item.id, item.componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_ITEM
            properties[SegmentKeys.PROPERTY_NAME] = item.name
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackItemScheduleMeetingClick(item: Item): Disposable {
        return executeTask(trackItemScheduleMeetingClickAsync(item))
    }

    override fun trackItemScheduleMeetingClickAsync(item: Item): Completable {
        return Single.create<SegmentEvent> {
            // Unlike item click, view and content view, this uses the item-click key builder with
            // a schedule-meeting part.
            val segmentEvent = SegmentEvent(
                    getEventItemClickKey(SegmentKeys.ACTION_PART_SCHEDULE_MEETING),
                    SegmentKeys.ACTION_ITEM_SCHEDULE_MEETING_CLICK_TITLE
            )

            val properties = getComponentChildClickProperties(item.id, item.componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_ITEM
            properties[SegmentKeys.PROPERTY_NAME] = item.name
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackItemView(item: Item): Disposable {
        return executeTask(trackItemViewAsync(item))
    }

    override fun trackItemViewAsync(item: Item): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getEventViewKey(SegmentKeys.ACTION_PART_ITEM),
                    SegmentKeys.ACTION_ITEM_VIEW_TITLE
            )

            val properties = getComponentChildClickProperties(item.id, item.componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_ITEM
            properties[SegmentKeys.PROPERTY_NAME] = item.name
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackLanguageChange(): Disposable {
        return executeTask(trackLanguageChangeAsync())
    }

    override fun trackLanguageChangeAsync(): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    ActionKeyBuilder()
                            .addPart(SegmentKeys.ACTION_PART_APP)
                            .addPart(SegmentKeys.ACTION_PART_LANGUAGE)
                            .addPart(SegmentKeys.ACTION_PART_CHANGE)
                            .build(),
                    SegmentKeys.ACTION_LANGUAGE_CHANGE_TITLE
            )

            // A language change has no subject entity, so only the inside-event properties are
            // sent.
            segmentEvent.properties = getInsideEventProperties()

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackLiveStreamChatMessage(liveStreamId: Long): Disposable {
        return executeTask(trackLiveStreamChatMessageAsync(liveStreamId))
    }

    override fun trackLiveStreamChatMessageAsync(liveStreamId: Long): Completable {
        return Single.create<SegmentEvent> { emitter ->
            // Emits only when the live stream is found in Realm
            Realm.getDefaultInstance().use { realm ->
                RealmInteractorImpl
                        .getAndCopyFromRealmById(realm, LiveStream::class.java, liveStreamId)
                        ?.also { liveStream ->
                            val segmentEvent = SegmentEvent(
                                    getChatMessageSendKey(SegmentKeys.ACTION_PART_LIVE_STREAM),
                                    SegmentKeys.ACTION_LIVE_STREAM_CHAT_MESSAGE_TITLE
                            )

                            // Built inside the Realm block, while the instance is still open.
                            val properties = getComponentChildClickProperties(
                                    liveStream.id,
                                    liveStream.componentId
                            )
                            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_LIVE_STREAM
                            // The name comes from the live stream's component and is null when it
                            // has none.
                            properties[SegmentKeys.PROPERTY_NAME] = liveStream.getComponent()?.name
                            segmentEvent.properties = properties

                            emitter.onSuccess(segmentEvent)
                            // Leaves the create block right after emitting.
                            return@create
                        }
            }
        }
                .flatMapCompletable { this.logAsync(it) }
    }
}
