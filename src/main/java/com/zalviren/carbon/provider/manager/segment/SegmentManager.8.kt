package com.zalviren.carbon.provider.manager.segment

import com.zalviren.carbon.model.base.WhatsUpItem
import com.zalviren.carbon.model.entity.Component
import com.zalviren.carbon.model.entity.Error
import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.model.entity.Session
import com.zalviren.carbon.model.entity.SocialAccount
import com.zalviren.carbon.model.entity.VideoRoom
import com.zalviren.carbon.model.entity.WebItem
import com.zalviren.carbon.model.response.BaseResponseModel
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.segment.analytics.Options
import com.segment.analytics.Properties
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.manager.telemetry.Telemetry
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import okhttp3.Response

/**
 * Each tracked action comes in pairs. The Async variant returns a cold Completable, and the other
 * variant starts it through executeTask and returns the Disposable.
 */
class SegmentManager(
        private val config: SegmentConfig
) : CarbonTelemetryListener, Telemetry<SegmentEvent> {
    override fun trackSessionWatchLiveClickAsync(session: Session): Completable {
        // The event is built inside Single.create, so nothing is read from the session until the
        // Completable is subscribed.
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    ActionKeyBuilder()
                            .addPart(SegmentKeys.ACTION_PART_EVENT)
                            .addPart(SegmentKeys.ACTION_PART_SESSION)
                            .addPart(SegmentKeys.ACTION_PART_WATCH_LIVE)
                            .addPart(SegmentKeys.ACTION_PART_CLICK)
                            .build(),
                    SegmentKeys.ACTION_SESSION_WATCH_LIVE_CLICK_TITLE
            )

            val properties = getComponentChildClickProperties(session.id, session.componentId)
            // Type and name are set after the shared component-child properties, so they replace
            // any entries there with the same keys.
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_SESSION
            properties[SegmentKeys.PROPERTY_NAME] = session.name
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    override fun trackSessionWatchOnDesktopClick(session: Session): Disposable = executeTask(
            trackSessionWatchOnDesktopClickAsync(session))

    override fun trackSessionWatchOnDesktopClickAsync(session: Session): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    ActionKeyBuilder()
                            .addPart(SegmentKeys.ACTION_PART_EVENT)
                            .addPart(SegmentKeys.ACTION_PART_SESSION)
                            .addPart(SegmentKeys.ACTION_PART_WATCH_ON_DESKTOP)
                            .addPart(SegmentKeys.ACTION_PART_CLICK)
                            .build(),
                    SegmentKeys.ACTION_SESSION_WATCH_ON_DESKTOP_CLICK_TITLE
            )

            val properties = getComponentChildClickProperties(session.id, session.componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_SESSION
            properties[SegmentKeys.PROPERTY_NAME] = session.name
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    override fun trackSessionWatchReplayClick(session: Session): Disposable {
        return executeTask(trackSessionWatchReplayClickAsync(session))
    }

    override fun trackSessionWatchReplayClickAsync(session: Session): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    ActionKeyBuilder()
                            .addPart(SegmentKeys.ACTION_PART_EVENT)
                            .addPart(SegmentKeys.ACTION_PART_SESSION)
                            .addPart(SegmentKeys.ACTION_PART_WATCH_REPLAY)
                            .addPart(SegmentKeys.ACTION_PART_CLICK)
                            .build(),
                    SegmentKeys.ACTION_SESSION_WATCH_REPLAY_CLICK_TITLE
            )

            val properties = getComponentChildClickProperties(session.id, session.componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_SESSION
            properties[SegmentKeys.PROPERTY_NAME] = session.name
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    override fun trackSignup(providerType: String): Disposable {
        return executeTask(trackSignupAsync(providerType))
    }

    override fun trackSignupAsync(providerType: String): Completable {
        // Identifies the new user before the sign-up event is logged
        return Single.fromCallable {
            // If this yields null, Single.fromCallable signals an error. Then neither identify nor
            // the sign-up event runs.
            getMyself()
        }.flatMapCompletable {
            identifyAsync(it)
        }
                .andThen(Single.create<SegmentEvent> {
                    val segmentEvent = SegmentEvent(
                            getUserActionKey(SegmentKeys.ACTION_PART_SIGNUP),
                            SegmentKeys.ACTION_SIGNUP_TITLE
                    )

                    // The raw providerType is not logged. Only its value from
                    // getSegmentLoginProviderType is.
                    segmentEvent.properties = mutableMapOf<String, Any?>(
                            SegmentKeys.PROPERTY_LOGIN_PROVIDER to getSegmentLoginProviderType(providerType)
                    )

                    it.onSuccess(segmentEvent)
                })
                .flatMapCompletable { logAsync(it) }
    }

    override fun trackSocialAccountClick(socialAccount: SocialAccount): Disposable {
        return executeTask(trackSocialAccountClickAsync(socialAccount))
    }

    override fun trackSocialAccountClickAsync(socialAccount: SocialAccount): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getEventClickKey(SegmentKeys.ACTION_PART_SOCIAL_ACCOUNT),
                    SegmentKeys.ACTION_SOCIAL_ACCOUNT_CLICK_TITLE
            )

            val properties = getComponentChildClickProperties(
                    socialAccount.id,
                    socialAccount.componentId
            )
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_SOCIAL_ACCOUNT
            // The account's typeId, turned into a string, is logged as the name.
            properties[SegmentKeys.PROPERTY_NAME] = socialAccount.typeId.toString()
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * There is no Disposable-returning variant here, so nothing is sent until the caller
     * subscribes.
     */
    override fun trackUserDelete(): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getUserActionKey(SegmentKeys.ACTION_PART_DELETE),
                    SegmentKeys.ACTION_USER_DELETE_TITLE
            )

            // The properties come only from getInsideEventProperties. No user fields are added
            // here.
            segmentEvent.properties = getInsideEventProperties()

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    override fun trackVideoRoomChatMessage(
            componentId: Long,
            videoRoomId: Long,
            videoRoomName: String
    ): Disposable {
        return executeTask(trackVideoRoomChatMessageAsync(componentId, videoRoomId, videoRoomName))
    }

    override fun trackVideoRoomChatMessageAsync(
            componentId: Long,
            videoRoomId: Long,
            videoRoomName: String
    ): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getChatMessageSendKey(SegmentKeys.ACTION_PART_VIDEO_ROOM),
                    SegmentKeys.ACTION_SESSION_CHAT_MESSAGE_TITLE
            )

            val properties = getComponentChildClickProperties(videoRoomId, componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_VIDEO_ROOM
            properties[SegmentKeys.PROPERTY_NAME] = videoRoomName
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    override fun trackWebItemView(item: WebItem): Disposable =
            executeTask(trackWebItemViewAsync(item))

    override fun trackWebItemViewAsync(item: WebItem): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getEventViewKey(SegmentKeys.ACTION_PART_WEB_ITEM),
                    SegmentKeys.ACTION_WEB_ITEM_VIEW_TITLE
            )

            // The component name set by getComponentChildClickProperties is copied below as the
            // item name. If that entry is absent, the name is null.
            val properties = getComponentChildClickProperties(item.id, item.componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_WEB_ITEM
            // A web item is named after its component
            properties[SegmentKeys.PROPERTY_NAME] = properties[SegmentKeys.PROPERTY_COMPONENT_NAME]
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    override fun trackWhatsUpClick(whatsUpItem: WhatsUpItem): Disposable {
        return executeTask(trackWhatsUpClickAsync(whatsUpItem))
    }

    override fun trackWhatsUpClickAsync(whatsUpItem: WhatsUpItem): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getEventClickKey(SegmentKeys.ACTION_PART_WHATS_UP),
                    SegmentKeys.ACTION_WHATS_UP_CLICK_TITLE
            )

            segmentEvent.properties = getWhatsUpClickProperties(whatsUpItem)

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    override fun unIdentify(): Completable {
        // This logs as soon as the method is called. The reset itself waits until the Completable
        // is subscribed.
        Logger.a(TAG, "unIdentify() called")

        return Completable.fromCallable {
            getAnalytics().reset()
        }
    }

    /**
     * Copies the event's properties into a fresh Segment Properties, so the event's own map is not
     * changed by the put below. A null map gives an empty Properties.
     */
    override fun sendEvent(event: SegmentEvent) {
        Logger.a(TAG, "sendEvent() called with event:$event")

        var properties =
                event.properties?.let { eventProps ->
                    Properties().also { it.putAll(eventProps) }
                }

        if (properties == null) properties = Properties()

        // This goes in after the copy, so an "action_key" entry in the event's properties is
        // overwritten by event.actionKey.
        properties.put(
                "action_key",
                event.actionKey
        )

        getAnalytics()
                .track(
                        event.eventName,
                        properties,
                        (event.integrations != null && event.contexts != null)
                                .whenItsTrue {
                                    Options(
                                            event.integrations,
                                            event.contexts
                                    )
                                }
                )
    }

    /**
     * Same as sendEvent, but sent as a screen with event.category. The property copy and the
     * "action_key" override work the same way.
     */
    override fun sendScreen(event: SegmentEvent) {
        Logger.a(TAG, "sendScreen() called with event:$event")

        var properties =
                event.properties?.let { eventProps ->
                    Properties().also { it.putAll(eventProps) }
                }

        if (properties == null) properties = Properties()

        properties.put(
                "action_key",
                event.actionKey
        )

        getAnalytics()
                .screen(
                        event.category,
                        event.eventName,
                        properties,
                        (event.integrations != null && event.contexts != null)
                                .whenItsTrue {
                                    Options(
                                            event.integrations,
                                            event.contexts
                                    )
                                }
                )
    }

    override fun trackComponentClick(component: Component): Disposable {
        return executeTask(trackComponentClickAsync(component))
    }

    override fun trackComponentClickAsync(component: Component): Completable {
        return Single.just(component)
                .innerTrackComponentClick()
    }

    override fun trackEventLeave(event: Event?): Disposable {
        return executeTask(trackEventLeaveAsync(event))
    }

    override fun trackEventLeaveAsync(event: Event?): Completable {
        // Without a given event the one the user is inside is used; nothing is logged if there is none
        return Single.fromCallable {
            // A Single cannot emit null, so the possibly missing event is wrapped in a one-element
            // list. firstOrNull then returns null for a missing event.
            listOf(event ?: EventHelper.getInsideEvent())
        }.flatMapCompletable { events ->
            val currentEvent = events.firstOrNull()

            // With neither a given event nor an inside event, the leave completes without logging
            // anything.
            if (currentEvent == null) {
                Completable.complete()
            } else {
                Single.create<SegmentEvent> {
                    val segmentEvent = SegmentEvent(
                            getEventActionKey(SegmentKeys.ACTION_PART_LEAVE),
                            SegmentKeys.ACTION_EVENT_LEAVE_TITLE
                    )

                    val properties = getEventProperties(currentEvent)
                    properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_EVENT
                    segmentEvent.properties = properties

                    it.onSuccess(segmentEvent)
                }.flatMapCompletable { logAsync(it) }
            }
        }
    }

    override fun trackInternalLinkClick(
            parentSessionId: Long?,
            parentItemId: Long?,
            session: Session
    ): Disposable {
        return executeTask(
                trackInternalLinkClickAsync(
                        parentSessionId,
                        parentItemId,
                        session
                )
        )
    }

    /**
     * A null event still yields both keys, each mapped to null. The only caller here passes a
     * non-null event.
     */
    private fun getEventProperties(event: Event?): MutableMap<String, Any?> {
        val props = mutableMapOf<String, Any?>()
        props["event_id"] = event?.id
        props["event_name"] = event?.name
        return props
    }

    override fun trackInternalLinkClick(
            parentSessionId: Long?,
            parentItemId: Long?,
            videoRoom: VideoRoom
    ): Disposable {
        return executeTask(trackInternalLinkClickAsync(
                parentSessionId,
                parentItemId,
                videoRoom
        )
        )
    }

    override fun trackInternalLinkClickAsync(
            parentSessionId: Long?,
            parentItemId: Long?,
            session: Session
    ): Completable {
        return Single.create<SegmentEvent> {
            // Links opened from a session are keyed apart from links opened from an item
            val segmentEvent =
                    if (parentSessionId != null && parentSessionId != StaticFields.EMPTY_LONG) {
                        // A null parentSessionId and EMPTY_LONG both fall through to the item key.
                        // parentItemId never affects which key is chosen.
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

            // The properties carry both parent ids as given, whichever key was chosen above.
            segmentEvent.properties = getInternalLinkClickSessionProperties(
                    parentSessionId,
                    parentItemId,
                    session
            )

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    override fun trackInternalLinkClickAsync(
            parentSessionId: Long?,
            parentItemId: Long?,
            videoRoom: VideoRoom
    ): Completable {
        return Single.create<SegmentEvent> {
            // Links opened from a session are keyed apart from links opened from an item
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

            // The properties carry both parent ids as given, whichever key was chosen above.
            segmentEvent.properties = getInternalLinkClickVideoRoomProperties(
                    parentSessionId,
                    parentItemId,
                    videoRoom
            )

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    override fun logBackendError(error: Error, baseResponse: BaseResponseModel) {
        // Both logBackendError overloads share the "backend" key and the "Backend Error" title, so
        // their reports group together.
        val event = SegmentEvent(getErrorActionKey("backend"), "Backend Error")
        event.properties = mutableMapOf<String, Any?>(
                "error_code" to baseResponse.retCode.toString(),
                "error_message" to error.errorMessage,
                "error_type" to "${error.errorType}"
        )
        // The event is logged right away, unlike the Completable-returning track methods.
        log(event)
    }

    override fun logBackendError(response: Response) {
        val event = SegmentEvent(getErrorActionKey("backend"), "Backend Error")
        event.properties = mutableMapOf<String, Any?>(
                "error_code" to response.p(),
                "error_message" to "requestUrl: ${response.M0().k()} message: ${response.i0()}",
                "error_type" to "0"
        )
        log(event)
    }

    companion object {
        private const val TAG = "Telemetry"
    }
}
