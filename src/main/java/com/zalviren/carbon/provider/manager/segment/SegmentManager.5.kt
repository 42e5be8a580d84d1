package com.zalviren.carbon.provider.manager.segment

import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.model.chatkit.Conversation
import com.zalviren.carbon.model.entity.Announcement
import com.zalviren.carbon.model.entity.Attendee
import com.zalviren.carbon.model.entity.Banner
import com.zalviren.carbon.model.entity.Component
import com.zalviren.carbon.model.entity.Item
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.provider.enums.ComponentType
import com.zalviren.carbon.provider.helper.AttendeeHelper
import com.zalviren.carbon.provider.helper.ComponentHelper
import com.zalviren.carbon.provider.helper.EventHelper
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.segment.analytics.Analytics
import com.segment.analytics.android.integrations.amplitude.AmplitudeIntegration
import com.segment.analytics.android.integrations.intercom.IntercomIntegration
import com.drarerex.frame.provider.constants.StaticFields
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.manager.telemetry.Telemetry
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import retrofit2.Response

/**
 * Wrapper class over Segment API to log events.
 *
 */
class SegmentManager :
        CarbonTelemetryListener,
        Telemetry<SegmentEvent> {

    /**
     * Initializes segment with the Analytics key.
     */
    override fun initialize() {
        // The write key comes from resources. Lifecycle events are tracked automatically, and
        // every event is also forwarded through the Intercom and Amplitude integrations.
        val builder = Analytics.Builder(CarbonApp.getInstance(), ResourceHelper.getStringById(R.string.analytics_write_key))
            .trackApplicationLifecycleEvents()
            .use(IntercomIntegration.FACTORY)
            .use(AmplitudeIntegration.FACTORY)
        // In development builds each event is flushed as soon as it is queued, or at most after
        // one second. Other builds keep Segment's default batching.
        if (ResourceHelper.getBooleanById(R.bool.is_developing)) {
            builder.flushInterval(1, TimeUnit.SECONDS)
            builder.flushQueueSize(1)
        }

        // Segment's singleton can be set only once per process, so this method must run a single
        // time.
        Analytics.setSingletonInstance(builder.build())
    }

    /**
     * Logs backend error.
     *
     * @param response failed backend response.
     */
    override fun logBackendError(response: Response<Any>) {
        // Segment Event
        val event = SegmentEvent(getErrorActionKey("backend"), "Backend Error")
        // Core track properties
        event.properties = mutableMapOf<String, Any?>(
                Pair("error_code", response.code().toString()),
                Pair("error_message", response.message()),
                Pair("error_type", "1")
        )
        // Error events are logged directly rather than through a Completable, so the call does not
        // wait on a subscription.
        log(event)
    }

    /**
     * Logs frontend error.
     *
     * @param message error message.
     */
    override fun logFrontendError(message: String) {
        // Segment Event
        val event = SegmentEvent(getErrorActionKey("frontend"), "Frontend Error")
        // Core track properties
        event.properties = mutableMapOf<String, Any?>(
                Pair("reason", message)
        )
        // The free-form message is sent as the only property.
        log(event)
    }

    /**
     * Identifies the user with its traits.
     *
     * @param user Identified user.
     */
    override fun identifyAsync(user: User): Completable {
        // Logs the whole user object through its toString.
        Logger.d("Telemetry", "identify() called with user:$user")
        // The user ID is sent as a string. The completable finishes as soon as identify is queued,
        // not when Segment delivers it.
        return getUserTraits(user)
                .flatMapCompletable { traits ->
                    getAnalytics().identify(user.id.toString(), traits, null)
                    // Identify is handed to Segment's own queue, so completion does not wait for
                    // delivery.
                    Completable.complete()
                }
    }

    /**
     * Logs user's added contact.

     * @param user User, which was added as a contact.
     */
    override fun trackAddContact(user: User): Disposable =
            executeTask(trackAddContactAsync(user))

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

            // Starts from the inside event's properties. The name, type and ID set below overwrite
            // any entries with the same keys.
            val properties = getInsideEventProperties()
            properties[SegmentKeys.PROPERTY_NAME] = user.fullName
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_USER
            properties[SegmentKeys.PROPERTY_ID] = user.id

            event.properties = properties
            emitter.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * Logs announcement's click.
     *
     * @param announcement Clicked announcement.
     */
    override fun trackAnnouncementClick(announcement: Announcement): Disposable =
            executeTask(trackAnnouncementClickAsync(announcement))

    /**
     * Logs announcement's click asynchronously. Does not complete until logged.
     *
     * @param announcement Clicked announcement.
     */
    override fun trackAnnouncementClickAsync(announcement: Announcement): Completable {
        // Segment event
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(
                    getEventClickKey(SegmentKeys.ACTION_PART_ANNOUNCEMENT),
                    SegmentKeys.ACTION_ANNOUNCEMENT_CLICK_TITLE
            )

            // Views reuse the click property builder, so announcement clicks and views carry the
            // same properties.
            val properties = getComponentChildClickProperties(announcement.id, announcement.componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_ANNOUNCEMENT
            properties[SegmentKeys.PROPERTY_NAME] = announcement.title

            event.properties = properties
            emitter.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * Logs announcement's viewing.
     *
     * @param announcement Viewed announcement.
     */
    override fun trackAnnouncementView(announcement: Announcement): Disposable =
            executeTask(trackAnnouncementViewAsync(announcement))

    /**
     * Logs announcement's viewing asynchronously. Does not complete until logged.
     *
     * @param announcement Viewed announcement.
     */
    override fun trackAnnouncementViewAsync(announcement: Announcement): Completable {
        // Segment event
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(
                    getEventViewKey(SegmentKeys.ACTION_PART_ANNOUNCEMENT),
                    SegmentKeys.ACTION_ANNOUNCEMENT_VIEW_TITLE
            )

            val properties = getComponentChildClickProperties(announcement.id, announcement.componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_ANNOUNCEMENT
            properties[SegmentKeys.PROPERTY_NAME] = announcement.title

            event.properties = properties
            emitter.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * Logs app's install.
     */
    override fun trackAppInstall(): Disposable =
            executeTask(trackAppInstallAsync())

    /**
     * Logs app's install asynchronously. Does not complete until logged.
     */
    override fun trackAppInstallAsync(): Completable {
        // Segment event
        return Single.create<SegmentEvent> {
            // Install events carry no properties.
            val event = SegmentEvent(getAppActionKey(SegmentKeys.ACTION_PART_INSTALL), SegmentKeys.ACTION_APP_INSTALL_TITLE)
            it.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * Logs app's rating.
     *
     * @param eventId ID of the rated event; the inside event is used when it is missing.
     * @param response Whether the user enjoys the app.
     * @param feedback Optional feedback provided by the user.
     */
    override fun trackAppRate(eventId: Long?, response: Boolean?, feedback: String?): Disposable =
            executeTask(trackAppRateAsync(eventId, response, feedback))

    /**
     * Logs app's rating asynchronously. Does not complete until logged.
     *
     * @param eventId ID of the rated event; the inside event is used when it is missing.
     * @param response Whether the user enjoys the app.
     * @param feedback Optional feedback provided by the user.
     */
    override fun trackAppRateAsync(eventId: Long?, response: Boolean?, feedback: String?): Completable {
        // Segment event
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getAppActionKey(SegmentKeys.ACTION_PART_RATE), SegmentKeys.ACTION_APP_RATE_TITLE)

            // Starts from an empty map, so no inside-event properties are added besides the event
            // ID.
            val properties = mutableMapOf<String, Any?>()

            // Without a valid event ID the inside event is reported
            if (eventId == null || eventId <= StaticFields.EMPTY_LONG) {
                // The event ID may still be null when there is no inside event. The null is sent
                // as is.
                properties[SegmentKeys.PROPERTY_EVENT_ID] = EventHelper.getInsideEvent()?.id
            } else {
                properties[SegmentKeys.PROPERTY_EVENT_ID] = eventId
            }

            // A null response or feedback is sent as a null property, not dropped.
            properties[SegmentKeys.PROPERTY_IS_ENJOYING] = response
            properties[SegmentKeys.PROPERTY_FEEDBACK] = feedback

            event.properties = properties
            emitter.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * Logs app's refer.
     */
    override fun trackAppRefer(): Disposable =
            executeTask(trackAppReferAsync())

    /**
     * Logs app's refer asynchronously. Does not complete until logged.
     */
    override fun trackAppReferAsync(): Completable {
        // Segment event
        return Single.create<SegmentEvent> {
            val event = SegmentEvent(getAppActionKey(SegmentKeys.ACTION_PART_REFER), SegmentKeys.ACTION_APP_REFER_TITLE)
            // Refer events carry only the inside event's properties.
            event.properties = getInsideEventProperties()
            it.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * Logs attachment's click.
     *
     * @param item Clicked attachment item.
     */
    override fun trackAttachmentClick(parentSessionId: Long?, parentItemId: Long?, item: Item): Disposable = executeTask(trackAttachmentClickAsync(parentSessionId, parentItemId, item))

    /**
     * Logs attachment's click asynchronously. Does not complete until logged.
     *
     * @param item Clicked attachment item.
     */
    override fun trackAttachmentClickAsync(parentSessionId: Long?, parentItemId: Long?, item: Item): Completable {
        // Segment event
        return Single.create<SegmentEvent> { emitter ->
            // Attachments inside a session get the session key, others the item key
            val event = if (parentSessionId != null && parentSessionId != StaticFields.EMPTY_LONG) {
                SegmentEvent(
                        getEventSessionClickKey(SegmentKeys.ACTION_PART_ATTACHMENT),
                        SegmentKeys.ACTION_SESSION_ATTACHMENT_CLICK_TITLE
                )
            } else {
                SegmentEvent(
                        getEventItemClickKey(SegmentKeys.ACTION_PART_ATTACHMENT),
                        SegmentKeys.ACTION_ITEM_ATTACHMENT_CLICK_TITLE
                )
            }

            // Both parent IDs are passed whichever key was chosen above. The item properties may
            // therefore hold a session ID and an item ID together.
            event.properties = getInternalLinkClickItemProperties(parentSessionId, parentItemId, item)
            emitter.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * Logs attendee's click.
     *
     * @param attendeeId Clicked attendee ID.
     */
    override fun trackAttendeeClick(eventId: Long, attendeeId: Long): Disposable =
            executeTask(trackAttendeeClickAsync(eventId, attendeeId))

    /**
     * Logs attendee's click asynchronously. Does not complete until logged.
     *
     * @param attendeeId Clicked attendee ID.
     */
    override fun trackAttendeeClickAsync(eventId: Long, attendeeId: Long): Completable {
        // Segment event
        return Single.fromCallable {
                    // Builds the attendee from local data, trying the full attendee first and then
                    // the mini attendee. It resolves to null when neither exists or when no
                    // component can be found for the mini attendee.
                    val attendee: Attendee? = AttendeeHelper.getAttendee(attendeeId)
                            ?: AttendeeHelper.getMiniAttendee(attendeeId)?.let { miniAttendee ->
                                // Builds an attendee from the mini attendee with the fields the event needs
                                val builtAttendee = Attendee(attendeeId)

                                // The built attendee gets the component itself when it is an
                                // attendees component. Otherwise it gets the attendees component
                                // of that component's event.
                                ComponentHelper.getComponent(miniAttendee.componentId)
                                        ?.let componentLet@{ component ->
                                            if (component.typeId == ComponentType.ATTENDEES) {
                                                return@componentLet component
                                            }
                                            return@componentLet AttendeeHelper.getAttendeeComponentOfEvent(component.eventId)
                                        }
                                        ?.also { attendeeComponent ->
                                            builtAttendee.componentId = attendeeComponent.id
                                            builtAttendee.setUser(miniAttendee.getUser())
                                            // Leaves the enclosing let with the built attendee.
                                            // Reaching the following line means no component was
                                            // resolved, so the result is null.
                                            return@let builtAttendee
                                        }

                                return@let null
                            }

                    // Wrapped in a list because an RxJava 2 Single cannot emit null. The list
                    // carries a missing attendee downstream as a null element instead of failing
                    // the chain.
                    listOf(attendee)
                }
                .flatMap { attendees ->
                    // A missing attendee is fetched after a delay; a failed fetch keeps the original list
                    attendees.firstOrNull()
                            ?: return@flatMap Completable
                                    .timer(StaticFields.LARGE_DELAY, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                    .andThen(AttendeeHelper.getOrFetchAttendeeAsync(eventId, attendeeId))
                                    .onErrorResumeNext { throwable ->
                                        Logger.e(TAG, "trackAttendeeClickAsync: getOrFetchAttendeeAsync: ", throwable)
                                        // A fetch error becomes a sentinel attendee with an
                                        // invalid ID. This way the click chain completes instead
                                        // of erroring.
                                        Single.just(Attendee(StaticFields.INVALID_LONG))
                                    }
                                    .flatMap { fetchedAttendee ->
                                        if (fetchedAttendee.id != StaticFields.INVALID_LONG) {
                                            Single.just(listOf(fetchedAttendee))
                                        } else {
                                            // The original list still holds only null, so the next
                                            // step completes without logging anything.
                                            Single.just(attendees)
                                        }
                                    }

                    // Reached only when the attendee was resolved locally, so no delay or fetch
                    // happens.
                    Single.just(attendees)
                }
                .flatMapCompletable { attendees ->
                    val attendee = attendees.firstOrNull()

                    // Clicks on unknown attendees or on the current user are not tracked
                    if (attendee == null || attendee.getUser().id == getMyself().id) {
                        Completable.complete()
                    } else {
                        Single.create<SegmentEvent> { emitter ->
                            val event = SegmentEvent(
                                    getEventClickKey(SegmentKeys.ACTION_PART_ATTENDEE),
                                    SegmentKeys.ACTION_ATTENDEE_CLICK_TITLE
                            )

                            // The attendee ID and its component ID come from whichever source
                            // resolved the attendee. For a mini attendee, the component ID is the
                            // resolved attendees component.
                            val properties = getComponentChildClickProperties(attendee.id, attendee.componentId)
                            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_ATTENDEE
                            properties[SegmentKeys.PROPERTY_NAME] = attendee.getUser().fullName

                            event.properties = properties
                            emitter.onSuccess(event)
                        }.flatMapCompletable { logAsync(it) }
                    }
                }
    }

    /**
     * Logs banner's click.
     *
     * @param banner Clicked banner.
     */
    override fun trackBannerClick(banner: Banner?): Disposable =
            executeTask(trackBannerClickAsync(banner))

    /**
     * Logs banner's click asynchronously. Does not complete until logged.
     *
     * @param banner Clicked banner.
     */
    override fun trackBannerClickAsync(banner: Banner?): Completable {
        // Segment event
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getEventClickKey(SegmentKeys.ACTION_PART_BANNER), SegmentKeys.ACTION_BANNER_CLICK_TITLE)

            // A null banner still logs an event, with null ID and name and the properties for a
            // null event ID.
            val properties = getEventProperties(banner?.eventId)
            properties[SegmentKeys.PROPERTY_ID] = banner?.id
            properties[SegmentKeys.PROPERTY_NAME] = banner?.name
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_BANNER

            event.properties = properties
            emitter.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * Logs banner's viewing.
     *
     * @param banner Viewed banner.
     */
    override fun trackBannerView(banner: Banner?): Disposable =
            executeTask(trackBannerViewAsync(banner))

    /**
     * Logs banner's viewing asynchronously. Does not complete until logged.
     *
     * @param banner Viewed banner.
     */
    override fun trackBannerViewAsync(banner: Banner?): Completable {
        // Segment event
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getEventViewKey(SegmentKeys.ACTION_PART_BANNER), SegmentKeys.ACTION_BANNER_VIEW_TITLE)

            // Views use the same properties as banner clicks, so both events can be matched per
            // banner.
            val properties = getEventProperties(banner?.eventId)
            properties[SegmentKeys.PROPERTY_ID] = banner?.id
            properties[SegmentKeys.PROPERTY_NAME] = banner?.name
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_BANNER

            event.properties = properties
            emitter.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * Logs component click.
     *
     * @param componentId ID of clicked component.
     */
    override fun trackComponentClick(componentId: Long): Disposable =
            executeTask(trackComponentClickAsync(componentId))

    /**
     * Logs component click asynchronously. Does not complete until logged.
     *
     * @param componentId ID of clicked component.
     */
    override fun trackComponentClickAsync(componentId: Long): Completable {
        // The component is loaded asynchronously. If this Single fails, the returned completable
        // fails too.
        val componentAsync: Single<Component> = ComponentHelper.getComponentAsync(componentId)
        return innerTrackComponentClick(componentAsync)
    }

    /**
     * Logs conversation deletion;
     *
     * @param conversation deleted conversation.
     */
    override fun trackConversationDelete(conversation: Conversation): Disposable =
            executeTask(trackConversationDeleteAsync(conversation))

    /**
     * Logs conversation deletion asynchronously. Does not complete until logged.
     *
     * @param conversation deleted conversation.
     */
    override fun trackConversationDeleteAsync(conversation: Conversation): Completable {
        // Segment event
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(
                    ActionKeyBuilder()
                            .addPart(SegmentKeys.ACTION_PART_CONVERSATION)
                            .addPart(SegmentKeys.ACTION_PART_DELETE)
                            .build(),
                    SegmentKeys.ACTION_CONVERSATION_DELETE_TITLE
            )

            // Delete and report events share the same conversation properties.
            event.properties = getConversationProperties(conversation)

            emitter.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * Logs conversation report click.
     *
     * @param conversation reported conversation.
     */
    override fun trackConversationReportClick(conversation: Conversation): Disposable =
            executeTask(trackConversationReportClickAsync(conversation))

    /**
     * Logs conversation report click asynchronously. Does not complete until logged.
     *
     * @param conversation reported conversation.
     */
    override fun trackConversationReportClickAsync(conversation: Conversation): Completable {
        // Segment event
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(
                    ActionKeyBuilder()
                            .addPart(SegmentKeys.ACTION_PART_CONVERSATION)
                            .addPart(SegmentKeys.ACTION_PART_REPORT)
                            .addPart(SegmentKeys.ACTION_PART_CLICK)
                            .build(),
                    SegmentKeys.ACTION_CONVERSATION_REPORT_CLICK_TITLE
            )

            // Same properties as conversation deletion, so both can be matched per conversation.
            event.properties = getConversationProperties(conversation)

            emitter.onSuccess(event)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * Logs conversation start.
     *
     * @param conversation started conversation.
     */
    override fun trackConversationStart(conversation: Conversation): Disposable =
            executeTask(trackConversationStartAsync(conversation))

}
