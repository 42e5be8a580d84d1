/*
 * Turns user actions in the app into Segment analytics calls and identifies the user to Segment.
 * Most trackers build a SegmentEvent lazily inside an Rx Single. The event gets an action key
 * assembled from ordered parts by ActionKeyBuilder and a property map filled from helper and Realm
 * lookups of events, components, sessions, items and attendees, and is then handed to logAsync;
 * the non-Async twin, where there is one, subscribes that Completable through executeTask. Most
 * maps start from getComponentChildClickProperties, getEventProperties or
 * getInsideEventProperties, so those helpers fix the keys shared across events. initialize
 * installs the Analytics singleton that getAnalytics fetches, and many trackers read the signed-in
 * user through getMyself, which fails when nobody is signed in.
 */
package com.zalviren.carbon.provider.manager.segment

import com.zalviren.carbon.R
import com.zalviren.carbon.core.CarbonApp
import com.zalviren.carbon.model.base.WhatsUpItem
import com.zalviren.carbon.model.chatkit.Conversation
import com.zalviren.carbon.model.entity.Announcement
import com.zalviren.carbon.model.entity.Attendee
import com.zalviren.carbon.model.entity.Banner
import com.zalviren.carbon.model.entity.Component
import com.zalviren.carbon.model.entity.CustomTab
import com.zalviren.carbon.model.entity.Error
import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.model.entity.Item
import com.zalviren.carbon.model.entity.LiveStream
import com.zalviren.carbon.model.entity.Post
import com.zalviren.carbon.model.entity.Property
import com.zalviren.carbon.model.entity.Session
import com.zalviren.carbon.model.entity.SocialAccount
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.model.entity.VideoRoom
import com.zalviren.carbon.model.entity.WebItem
import com.zalviren.carbon.model.response.BaseResponseModel
import com.zalviren.carbon.provider.enums.ComponentType
import com.zalviren.carbon.provider.helper.AttendeeHelper
import com.zalviren.carbon.provider.helper.CarbonAppInfoHelper
import com.zalviren.carbon.provider.helper.ComponentHelper
import com.zalviren.carbon.provider.helper.EventHelper
import com.zalviren.carbon.provider.helper.ListItemHelper
import com.zalviren.carbon.provider.helper.SessionHelper
import com.zalviren.carbon.provider.helper.UserHelper
import com.zalviren.carbon.provider.manager.session.SessionManager
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.bugsnag.android.Bugsnag
import com.segment.analytics.Analytics
import com.segment.analytics.Options
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import com.segment.analytics.android.integrations.amplitude.AmplitudeIntegration
import com.segment.analytics.android.integrations.intercom.IntercomIntegration
import com.drarerex.frame.provider.constants.StaticFields
import com.drarerex.frame.provider.helper.AppInfoHelper
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.helper.ResourceHelper
import com.drarerex.frame.provider.manager.telemetry.Telemetry
import io.intercom.android.sdk.Intercom
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.realm.Realm
import java.util.concurrent.TimeUnit
import retrofit2.Response

/**
 * Segment manager
 *
 * Wrapper class over Segment API to log events.
 *
 * Each tracked action comes in pairs. The Async variant returns a cold Completable, and the other
 * variant starts it through executeTask and returns the Disposable.
 */

class SegmentManager : CarbonTelemetryListener, Telemetry<SegmentEvent> {
    companion object {
        @JvmField
        val instance = SegmentManager()

        /**
         * Log tag for the debug and error logs in this class; identifyAsync writes the same text
         * inline instead of using this constant.
         */
        private const val TAG = "Telemetry"
    }

    /**
     * Fetches the Analytics singleton for the application on every call rather than caching it.
     * initialize installs that singleton with setSingletonInstance, so tracking is meant to run
     * after initialize.
     */
    private fun getAnalytics(): Analytics {
        return Analytics.with(CarbonApp.getInstance())
    }

    /**
     * Current signed-in user from SessionManager. The !! throws a NullPointerException when no
     * user is in session; inside Single.create or fromCallable that exception becomes the stream's
     * error, so the tracker fails instead of logging.
     */
    private fun getMyself(): User =
        SessionManager.getCurrentUser()!!

    /**
     * Builds the device-level traits only after the FCM token Single emits, because the token is
     * stored as notification_key. If that Single fails, every identify built on these traits fails
     * as well. A new Traits object is created on each call, so values never carry over from one
     * identify to the next.
     */
    private fun getAnonymousTraits(): Single<Traits> =
        CarbonAppInfoHelper.getNotificationFcmToken().flatMap { notificationKey ->
            val traits = Traits()
            traits.putValue("app_id", CarbonAppInfoHelper.getAppId())
            traits.putValue("app_name", ResourceHelper.getStringById(R.string.app_name))
            traits.putValue("app_version", AppInfoHelper.getVersionName())
            // A constant 1 sent under the version key on every identify, separate from app_version
            // above.
            traits.putValue("version", 1)
            // Platform is hard-coded; nothing is read from the device for it.
            traits.putValue("platform", "android")
            traits.putValue("user_language", AppInfoHelper.getLanguage())
            // Reads the crash reporter's current user id at identify time, so a later change of
            // the Bugsnag user is only reflected after the next identify.
            traits.putValue("bugsnag_id", Bugsnag.getUser().id)
            traits.putValue("notification_key", notificationKey)
            // flatMap is used only to run the trait building after the token arrives; the filled
            // Traits is emitted unchanged.
            Single.just(traits)
        }

    // if we don't specify these null values, segment doesn't add them at all.
    private fun getUserTraits(user: User): Single<Traits> =
        getAnonymousTraits().flatMap { traits ->
            Single.just(
                traits.also {
                    // Adds to the same Traits object the anonymous step built, so user fields sit
                    // next to the device fields in one identify payload. putName uses Segment's
                    // reserved name trait, while the other keys are plain strings.
                    it.putName(user.fullName)
                    it.putValue("first_name", user.firstName)
                    it.putValue("last_name", user.lastName)
                    it.putValue("address", user.placeAddress)
                    it.putValue("email", user.email)
                    // The id is also given to Segment as the userId in identifyAsync; here it is
                    // repeated inside the traits.
                    it.putValue("id", user.id)
                }
            )
        }

    /**
     * Identifies the user with its traits.
     *
     * @param user Identified user.
     */
    override fun identifyAsync(user: User): Completable {
        // The log line prints the User through its toString, so it shows whatever fields User
        // includes there.
        Logger.d("Telemetry", "identify() called with user:$user")
        // Nothing runs until subscribed. Traits are built first, then identify is called with the
        // user id as text and no Options. The Completable completes as soon as the identify call
        // returns, which is not the moment Segment uploads the data.
        return getUserTraits(user)
                .flatMapCompletable { traits ->
                    getAnalytics().identify(user.id.toString(), traits, null)
                    Completable.complete()
                }
    }

    /**
     * Same path as identifyAsync but with a null userId, so Segment keeps its anonymous id and
     * only the device traits are attached.
     */
    override fun identifyAnonymousUserAsync(): Completable {
        return getAnonymousTraits().flatMapCompletable { traits ->
            getAnalytics().identify(null, traits, null)
            Completable.complete()
        }
    }

    /**
     * Key of two parts, app and the given action, in that order. It is used for install, rate and
     * refer.
     */
    private fun getAppActionKey(action: String): String =
        ActionKeyBuilder().addPart("app").addPart(action).build()

    /**
     * Key parts are event, the parent kind, chat_message and send. The item, session, live stream
     * and video room chat trackers share it.
     */
    private fun getChatMessageSendKey(parent: String): String =
        ActionKeyBuilder().addPart("event").addPart(parent).addPart("chat_message").addPart("send").build()

    /**
     * Key parts are app, error and the given type. The error loggers pass backend or frontend as
     * the type.
     */
    private fun getErrorActionKey(type: String): String =
        ActionKeyBuilder().addPart("app").addPart("error").addPart(type).build()

    /**
     * Key parts are event and the action. Join, leave, refresh and uptime use it.
     */
    private fun getEventActionKey(action: String): String =
        ActionKeyBuilder().addPart("event").addPart(action).build()

    /**
     * Key parts are event, the item type and click. This is the generic click key shared by
     * announcements, attendees, banners, items, posts, sessions, social accounts, live streams and
     * What's Up clicks.
     */
    private fun getEventClickKey(itemType: String): String =
        ActionKeyBuilder().addPart("event").addPart(itemType).addPart("click").build()

    /**
     * The built inner key, item type plus content, is added as one part of a view key, so the
     * result reads event, item type, content, view.
     */
    private fun getEventContentViewKey(itemType: String): String =
        getEventViewKey(ActionKeyBuilder().addPart(itemType).addPart("content").build())

    /**
     * Key parts are event, item, the child and click. It is used when a link, attachment or
     * meeting button belongs to an item.
     */
    private fun getEventItemClickKey(child: String): String =
        ActionKeyBuilder().addPart("event").addPart("item").addPart(child).addPart("click").build()

    /**
     * Key parts are event, live_stream, the item type and click. The custom tab tracker uses it
     * when the tab sits under a live stream.
     */
    private fun getEventLiveStreamClickKey(itemType: String): String =
        ActionKeyBuilder().addPart("event").addPart("live_stream").addPart(itemType).addPart("click").build()

    /**
     * Key parts are event, session, the child and click. It is used when the clicked link,
     * attachment or tab belongs to a session.
     */
    private fun getEventSessionClickKey(child: String): String =
        ActionKeyBuilder().addPart("event").addPart("session").addPart(child).addPart("click").build()

    /**
     * Key parts are event, the item type, watch and ping. The session and live stream watching
     * trackers use it.
     */
    private fun getEventStreamWatchingKey(itemType: String): String =
        ActionKeyBuilder().addPart("event").addPart(itemType).addPart("watch").addPart("ping").build()

    /**
     * Key parts are event, the item type and view. getEventContentViewKey also nests its own key
     * inside this one.
     */
    private fun getEventViewKey(itemType: String): String =
        ActionKeyBuilder().addPart("event").addPart(itemType).addPart("view").build()

    /**
     * Key parts are event, attendee, qr and the given type. Both QR share trackers use it.
     */
    private fun getQrActionKey(type: String): String =
        ActionKeyBuilder().addPart("event").addPart("attendee").addPart("qr").addPart(type).build()

    /**
     * Key parts are user and the action. Login, signup and user deletion use it.
     */
    private fun getUserActionKey(action: String): String =
        ActionKeyBuilder().addPart("user").addPart(action).build()

    /**
     * Maps the event's gathering type text to a number. event gives 1, community gives 2, and
     * anything else, including null, gives 0.
     */
    private fun getSegmentGatheringType(gatheringType: String?): Int {
        return when (gatheringType) {
            "event" -> 1
            "community" -> 2
            else -> 0
        }
    }

    /**
     * Translates the sign-in provider id into the name sent with login and signup, for example
     * google.com becomes google and password becomes email. Any id not listed becomes an empty
     * string instead of failing.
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

    /**
     * Resolves the id through EventHelper and delegates to the Event overload. A null id or an
     * unknown event still yields event_id and event_name, both with null values.
     */
    private fun getEventProperties(eventId: Long?): MutableMap<String, Any?> {
        return getEventProperties(eventId?.let { EventHelper.getEvent(it) })
    }

    /**
     * Holds only the id of the event the user is currently inside, or null when there is none.
     * Many trackers use it as the base map and add their own keys afterwards, so it must stay
     * mutable.
     */
    private fun getInsideEventProperties(): MutableMap<String, Any?> {
        return mutableMapOf<String, Any?>("event_id" to EventHelper.getInsideEvent()?.id)
    }

    /**
     * Shared property set for anything that belongs to a component: the child id plus event and
     * component details. The event is found through the component's eventId. A null componentId or
     * an unknown component leaves every key except id null, and an unknown event leaves the two
     * event keys null.
     */
    private fun getComponentChildClickProperties(id: Long?, componentId: Long?): MutableMap<String, Any?> {
        val component = componentId?.let { ComponentHelper.getComponent(it) }
        val event = component?.let { EventHelper.getEvent(it.eventId) }

        // A LinkedHashMap keeps the keys in insertion order in the payload.
        val properties = LinkedHashMap<String, Any?>()
        properties["id"] = id
        properties["event_id"] = event?.id
        properties["event_name"] = event?.name
        properties["component_id"] = component?.id
        properties["component_name"] = component?.name
        // Feature type comes from the component, so callers get it without looking the component
        // up again.
        properties["feature_type_id"] = component?.featureTypeId
        return properties
    }

    /**
     * Starts from the inside event's id, then adds a users list of the other participants, each as
     * an id and name map, followed by conversation_id.
     */
    private fun getConversationProperties(
        conversation: Conversation,
        addedUserIds: Array<String>? = null
    ): MutableMap<String, Any?> {
        val properties = getInsideEventProperties()
        val users = ArrayList<Map<String, Any?>>()
        // Read before the loop so the current user can be left out of users. It throws when nobody
        // is signed in, which fails the calling Single.
        val currentUser = getMyself()

        // only the added users if given, otherwise every member of the conversation
        val userIdsToSend: List<Long?> = addedUserIds?.map { it.toLongOrNull() } ?: conversation.memberIds
        // Ids that do not parse as a Long become null through toLongOrNull and are skipped below.
        // For example, added ids "12", "abc" and "7" with current user 7 send only user 12.
        for (userId in userIdsToSend) {
            if (userId == null) continue
            if (userId != currentUser.id) {
                // Each entry is a Segment Properties map. A user that UserHelper cannot find still
                // gets an entry, with a null name.
                val userProperties = Properties()
                userProperties["id"] = userId
                userProperties["name"] = UserHelper.getUser(userId)?.fullName
                users.add(userProperties)
            }
        }
        // Always set, even when the list is empty, so a conversation holding only the current user
        // sends an empty users list.
        properties["users"] = users
        properties["conversation_id"] = conversation.id
        return properties
    }

    /**
     * Describes where a link was opened from. A positive parentSessionId takes priority, and the
     * item is consulted only when the session id is null or not above zero. Ids of zero or below,
     * or lookups that find nothing, leave the map empty. Callers then add target keys on top.
     */
    private fun getInternalLinkParentProperties(parentSessionId: Long?, parentItemId: Long?): MutableMap<String, Any?> {
        // Declared with var because a successful lookup replaces the empty map with a
        // component-child map.
        var properties: MutableMap<String, Any?> = LinkedHashMap()
        if (parentSessionId != null && parentSessionId > 0L) {
            val session = SessionHelper.getSession(parentSessionId)
            if (session != null) {
                // Reuses the component-child set with the session as the child, then tags it with
                // the session's name and type Session.
                properties = getComponentChildClickProperties(session.id, session.componentId)
                properties["name"] = session.name
                properties["type"] = "Session"
            }
        } else if (parentItemId != null && parentItemId > 0L) {
            // Only reached when the session id did not qualify; the item gets the same treatment
            // and is tagged Item.
            val item = ListItemHelper.getItem(parentItemId)
            if (item != null) {
                properties = getComponentChildClickProperties(item.id, item.componentId)
                properties["name"] = item.name
                properties["type"] = "Item"
            }
        }
        return properties
    }

    /**
     * The parent context plus target fields for the clicked Property. target_type is always
     * Property in this case.
     */
    private fun getExternalLinkClickProperties(
        parentSessionId: Long?,
        parentItemId: Long?,
        property: Property
    ): MutableMap<String, Any?> {
        // Starts from the parent map so the parent's id, name and type keys come first and the
        // target_ keys follow them.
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
        // The target keys all start with target_, so they never overwrite the parent's id, name or
        // type keys.
        val properties = getInternalLinkParentProperties(parentSessionId, parentItemId)
        properties["target_component_id"] = item.componentId
        // item.component may be null. Then target_component_name is null and target_type falls
        // back to Item.
        val component = item.component
        properties["target_component_name"] = component?.name
        properties["target_id"] = item.id
        properties["target_name"] = item.name
        // items of a session-type component are reported as sessions
        properties["target_type"] = if (component?.typeId == 2) "Session" else "Item"
        return properties
    }

    /**
     * Same shape as the item version, but the target is always reported with type Session,
     * whatever its component's type is.
     */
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

    /**
     * Same shape for a video room target; target_type is always VideoRoom.
     */
    private fun getInternalLinkClickVideoRoomProperties(
        parentSessionId: Long?,
        parentItemId: Long?,
        videoRoom: VideoRoom
    ): MutableMap<String, Any?> {
        val properties = getInternalLinkParentProperties(parentSessionId, parentItemId)
        // Only a componentId is read from the video room here, so the component is looked up to
        // get its name. An unknown component gives a null name.
        val component = ComponentHelper.getComponent(videoRoom.componentId)
        properties["target_component_id"] = videoRoom.componentId
        properties["target_component_name"] = component?.name
        properties["target_id"] = videoRoom.id
        properties["target_name"] = videoRoom.name
        properties["target_type"] = "VideoRoom"
        return properties
    }

    /**
     * Picks the target fields by whatsUpType: 1 session, 2 attendee, 3 announcement, 4 item. Each
     * as? cast gives null when the object is not of that class; the target values are then null
     * but target_type is still set. Any other type value adds only the event id and name.
     */
    private fun getWhatsUpClickProperties(whatsUpItem: WhatsUpItem): MutableMap<String, Any?> {
        val properties = LinkedHashMap<String, Any?>()
        val insideEvent = EventHelper.getInsideEvent()
        properties["event_id"] = insideEvent?.id
        properties["event_name"] = insideEvent?.name

        when (whatsUpItem.whatsUpType) {
            1 -> {
                // The type number, not the runtime class, chooses the branch, so a mismatch leaves
                // the target values null instead of throwing.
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
                // An attendee's name is taken from its user, not from the attendee itself.
                properties["target_name"] = attendee?.user?.fullName
                properties["target_type"] = "Attendee"
            }
            3 -> {
                val announcement = whatsUpItem as? Announcement
                properties["target_component_id"] = announcement?.component?.id
                properties["target_component_name"] = announcement?.component?.name
                properties["target_id"] = announcement?.id
                // Announcements are named by their title.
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

    /**
     * Waits for the component, then logs a Feature Clicked event. The type, event and component
     * properties are set only when the component's event is found. If the component Single fails,
     * nothing is logged and the Completable fails.
     */
    private fun innerTrackComponentClick(singleComponent: Single<Component>): Completable {
        return singleComponent.flatMapCompletable { component ->
            val segmentEvent = SegmentEvent(
                getEventClickKey("component"),
                "Feature Clicked"
            )
            // This lookup only decides whether the properties below are attached; the event is
            // logged in both cases.
            EventHelper.getEvent(component.eventId)?.also { event ->
                val properties = LinkedHashMap<String, Any?>()
                properties["type"] = "Component"
                properties["event_id"] = event.id
                properties["event_name"] = event.name
                properties["component_id"] = component.id
                properties["component_name"] = component.name
                // Feature type comes straight from the component, in the same order as the
                // component-child helper uses.
                properties["feature_type_id"] = component.featureTypeId
                segmentEvent.properties = properties
            }
            // Runs after the optional properties step, so a missing event still sends the click
            // without the properties set here.
            logAsync(segmentEvent)
        }
    }

    @JvmName("innerTrackComponentClickOf")
    private fun Single<Component>.innerTrackComponentClick(): Completable =
        innerTrackComponentClick(this)

    /**
     * Subscribes the task right away; its errors are logged and not rethrown.
     */
    private fun executeTask(completable: Completable): Disposable = subscribeCompletable(completable)

    /**
     * Entry point for events that are already built, such as the error events. It hands the event
     * straight to logByEventType, with no Rx wrapping.
     */
    override fun log(event: SegmentEvent) = logByEventType(event)

    /**
     * Builds the event inside Single.create, so the user's fields are read at subscribe time. The
     * key parts are connection, contact and add, and the contact is reported as type User with its
     * name and id on top of the inside event's id.
     */
    override fun trackAddContactAsync(user: User): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(
                ActionKeyBuilder().addPart("connection").addPart("contact").addPart("add")
                    .build(), "Contact Added"
            )
            val properties = getInsideEventProperties()
            properties["name"] = user.fullName
            properties["type"] = "User"
            properties["id"] = user.id
            event.properties = properties
            emitter.onSuccess(event)
        }
            .flatMapCompletable { segmentEvent -> logAsync(segmentEvent) }
    }

    /**
     * Looks up the current user's attendee in the component's event first, and only then builds
     * and logs the QR share event.
     */
    override fun trackQrShareAsync(componentId: Long?): Completable {
        return Single.fromCallable {
                    // A null componentId, or one not stored, skips the attendee lookup in the
                    // component's event and yields an empty list, so nothing is tracked.
                    listOfNotNull(if (componentId != null) ComponentHelper.getComponent(componentId)
                            ?.let { AttendeeHelper.getEventAttendee(it.eventId, getMyself().id) } else null)
                }
                .flatMapCompletable { attendees ->
                    val attendee = attendees.firstOrNull()
                    // nothing is tracked without the current user's attendee
                    if (attendee == null) {
                        // Completes without logging, so chains built on this Completable keep
                        // going.
                        Completable.complete()
                    } else {
                        // The component is looked up again here to fill its name and feature type.
                        // componentId itself is sent even when that lookup finds nothing.
                        Single.create<SegmentEvent> { emitter ->
                            val component = if (componentId != null) ComponentHelper.getComponent(componentId) else null
                            // The key parts are event, attendee, qr and share.
                            val event = SegmentEvent(getQrActionKey("share"), "QR Shared")
                            // Event id and name come from the attendee's own event, not from the
                            // component's event.
                            event.properties = getEventProperties(attendee.event).apply {
                                put("id", attendee.id)
                                put("type", "Attendee")
                                // The attendee is named by its user's full name.
                                put("name", attendee.user.fullName)
                                put("component_id", componentId)
                                put("component_name", component?.name)
                                put("feature_type_id", component?.featureTypeId)
                            }
                            emitter.onSuccess(event)
                        }
                                .flatMapCompletable { event ->
                                    logAsync(event)
                                }
                    }
                }
    }

    /**
     * Sends an identify carrying only these traits and no userId. In the Segment library, identify
     * merges new traits into the cached traits of the current user.
     */
    override fun addUserAttributes(attributes: Map<String, Any>) {
        val traits = Traits()
        traits.putAll(attributes)
        getAnalytics().identify(traits)
    }

    /**
     * Writes into the shared analytics context, so the values go with every later call made
     * through this Analytics instance, not just one event.
     */
    override fun addGlobalAttributes(attributes: Map<String, Any>) {
        getAnalytics().analyticsContext.putAll(attributes)
    }

    /**
     * Opens the Intercom messenger. Any exception is logged and swallowed, so callers never see it
     * thrown.
     */
    override fun displayMessenger() {
        try {
            Intercom.client().displayMessenger()
        } catch (e: Exception) {
            Logger.e(TAG, "Intercom.client().displayMessenger() failed", e)
        }
    }

    /**
     * Starts identifyAsync right away and returns its subscription.
     */
    override fun identify(user: User): Disposable {
        return executeTask(identifyAsync(user))
    }

    /**
     * Starts the anonymous identify right away and returns its subscription.
     */
    override fun identifyAnonymousUser(): Disposable {
        return executeTask(identifyAnonymousUserAsync())
    }

    /**
     * Initializes segment with the Analytics key.
     */
    override fun initialize() {
        // The write key is read from resources. Lifecycle tracking and the Intercom and Amplitude
        // integrations are attached before build, so they apply from the first event on.
        val builder = Analytics.Builder(CarbonApp.getInstance(), ResourceHelper.getStringById(R.string.analytics_write_key))
            .trackApplicationLifecycleEvents()
            .use(IntercomIntegration.FACTORY)
            .use(AmplitudeIntegration.FACTORY)
        // In development builds events are flushed every second and after each single queued
        // event, so they show up right away. Other builds keep the library's default batching.
        if (ResourceHelper.getBooleanById(R.bool.is_developing)) {
            builder.flushInterval(1, TimeUnit.SECONDS)
            builder.flushQueueSize(1)
        }

        // In the Segment library setSingletonInstance throws if a singleton already exists, so
        // this call has to come first and only once, before any Analytics.with call.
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
        // The Retrofit HTTP status is sent as text with error_type 1. The okhttp overload sends 0,
        // and the error-model overload sends the model's own type, so the three sources can be
        // told apart.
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
        // Only the reason is sent. It goes out synchronously through log rather than as a
        // Completable.
        log(event)
    }

    /**
     * Logs user's added contact.

     * @param user User, which was added as a contact.
     */
    override fun trackAddContact(user: User): Disposable =
            executeTask(trackAddContactAsync(user))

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

            // The announcement is treated as the child of its component, so event and component
            // details come from componentId, and id is the announcement's own.
            val properties = getComponentChildClickProperties(announcement.id, announcement.componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_ANNOUNCEMENT
            // Announcements are named by their title.
            properties[SegmentKeys.PROPERTY_NAME] = announcement.title

            event.properties = properties
            // Emits once; the flatMapCompletable after it sends the event. Nothing is sent unless
            // the returned Completable is subscribed.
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

            // Same property set as the announcement click; only the key and the title differ.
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
            // The install event carries no properties at all: no event, user or component context
            // is added.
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

            // A plain map, not the inside-event map, so event_id is set only by the branch below.
            val properties = mutableMapOf<String, Any?>()

            // Without a valid event ID the inside event is reported
            if (eventId == null || eventId <= StaticFields.EMPTY_LONG) {
                // For example, a null eventId, or one at or below EMPTY_LONG, reports the inside
                // event's id, which may itself be null.
                properties[SegmentKeys.PROPERTY_EVENT_ID] = EventHelper.getInsideEvent()?.id
            } else {
                properties[SegmentKeys.PROPERTY_EVENT_ID] = eventId
            }

            // response and feedback are sent as given, nulls included.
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
            // Refer carries only the id of the event the user is inside.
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
                // A parent session id that is neither null nor EMPTY_LONG picks the session key.
                // Negative ids also count here, unlike the positive-only check in
                // getInternalLinkParentProperties.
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

            // The target type depends on the item's component: typeId 2 reports Session, anything
            // else Item.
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
                    // Tries the full attendee first, then rebuilds one from the mini attendee. The
                    // result is null when neither source has it.
                    val attendee: Attendee? = AttendeeHelper.getAttendee(attendeeId)
                            ?: AttendeeHelper.getMiniAttendee(attendeeId)?.let { miniAttendee ->
                                // Builds an attendee from the mini attendee with the fields the event needs
                                val builtAttendee = Attendee(attendeeId)

                                // The mini attendee's own component is kept if it is an attendees
                                // component; otherwise the attendees component of that component's
                                // event is used. If either lookup fails, the rebuilt attendee is
                                // dropped and the let yields null.
                                ComponentHelper.getComponent(miniAttendee.componentId)
                                        ?.let componentLet@{ component ->
                                            if (component.typeId == ComponentType.ATTENDEES) {
                                                // Labelled return, so only the inner let ends here,
                                                // handing this component to the also below.
                                                return@componentLet component
                                            }
                                            return@componentLet AttendeeHelper.getAttendeeComponentOfEvent(component.eventId)
                                        }
                                        ?.also { attendeeComponent ->
                                            builtAttendee.componentId = attendeeComponent.id
                                            // The rebuilt attendee takes its user from the mini
                                            // attendee, so the self-check and name below still
                                            // work.
                                            builtAttendee.setUser(miniAttendee.getUser())
                                            // Returns builtAttendee from the outer let, which
                                            // skips the null return under it.
                                            return@let builtAttendee
                                        }

                                // Reached only when no attendees component could be found.
                                return@let null
                            }

                    // Wrapped in a list because an RxJava 2 Single cannot emit null; the list
                    // carries a possibly missing attendee to the next step.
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
                                        // A failed fetch is turned into a marker attendee with id
                                        // INVALID_LONG, which the next step spots so that the
                                        // original list is kept.
                                        Single.just(Attendee(StaticFields.INVALID_LONG))
                                    }
                                    .flatMap { fetchedAttendee ->
                                        if (fetchedAttendee.id != StaticFields.INVALID_LONG) {
                                            // Reached after a wait of LARGE_DELAY milliseconds on
                                            // the Android main-thread scheduler followed by the
                                            // fetch. A real fetched attendee replaces the list
                                            // that held only null.
                                            Single.just(listOf(fetchedAttendee))
                                        } else {
                                            // The fetch failed, so the list that holds only null
                                            // goes on and the click is dropped later.
                                            Single.just(attendees)
                                        }
                                    }

                    // A locally found attendee passes on at once, with no delay and no fetch.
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

                            // Event and component come from the attendee's componentId, which for
                            // a rebuilt attendee is the attendees component found above.
                            val properties = getComponentChildClickProperties(attendee.id, attendee.componentId)
                            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_ATTENDEE
                            // Named by the attendee's user, the same user the self-check above
                            // compared.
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

            // The banner may be null. Then the event fields, id and name are all null, but the
            // event is still logged with type Banner.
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

            // Same properties as the banner click; only the key and the title differ.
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
        // The component is loaded asynchronously. If that Single fails, the returned Completable
        // fails and nothing is logged.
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

            // Participants and the conversation id come from getConversationProperties, which
            // fails the Single when nobody is signed in.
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

            // Same properties as the delete event; only the key parts and the title differ.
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

    // Segment tracking for conversations, custom tabs, events, links, items
    // and language changes; each call builds a SegmentEvent and logs it.
    override fun trackConversationStartAsync(conversation: Conversation): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    ActionKeyBuilder()
                            .addPart(SegmentKeys.ACTION_PART_CONVERSATION)
                            .addPart(SegmentKeys.ACTION_PART_START)
                            .build(),
                    SegmentKeys.ACTION_CONVERSATION_START_TITLE
            )
            // No added ids are passed, so every member except the current user is listed.
            segmentEvent.properties = getConversationProperties(conversation)

            it.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    /**
     * Starts the user-add tracker right away.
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
            // With addedUserIds only the newly added users appear in users, not every member of
            // the conversation.
            segmentEvent.properties = getConversationProperties(conversation, addedUserIds)

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { this.logAsync(it) }
    }

    override fun trackCustomTabClick(parentSessionId: Long?, parentLiveStreamId: Long?, customTab: CustomTab): Disposable {
        return executeTask(trackCustomTabClickAsync(parentSessionId, parentLiveStreamId, customTab))
    }

    override fun trackCustomTabClickAsync(parentSessionId: Long?, parentLiveStreamId: Long?, customTab: CustomTab): Completable {
        // Captured by the create lambda below. Each branch replaces it with a new map when its
        // lookup succeeds; otherwise it keeps its earlier contents.
        var properties: MutableMap<String, Any?> = mutableMapOf()

        return Single.create<SegmentEvent> { emitter ->
            // A parent session takes precedence; otherwise the parent live stream is looked up
            val segmentEvent =
                    if (parentSessionId != null && parentSessionId != StaticFields.EMPTY_LONG) {
                        // A session that is not found still goes through, with its id, name and
                        // component fields null.
                        val session = SessionHelper.getSession(parentSessionId)
                        properties = getComponentChildClickProperties(session?.id, session?.componentId)
                        properties[SegmentKeys.PROPERTY_NAME] = session?.name
                        properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_SESSION

                        SegmentEvent(
                                getEventSessionClickKey(SegmentKeys.CUSTOM_TAB),
                                SegmentKeys.ACTION_SESSION_CUSTOM_TAB_CLICK_TITLE
                        )
                    } else {
                        // This branch needs parentLiveStreamId; the !! throws when it is null,
                        // which fails the Single. use closes the Realm when the block ends,
                        // whether it returns or throws.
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

                        // Type and name are set even when the stream was not found. The name
                        // copies the component name found by getComponentChildClickProperties, or
                        // null.
                        properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_LIVE_STREAM
                        properties[SegmentKeys.PROPERTY_NAME] = properties[SegmentKeys.PROPERTY_COMPONENT_NAME]

                        SegmentEvent(
                                getEventLiveStreamClickKey(SegmentKeys.CUSTOM_TAB),
                                SegmentKeys.ACTION_SESSION_CUSTOM_TAB_CLICK_TITLE
                        )
                    }

            // The tab's name and url are nested as one map under the custom tab key rather than
            // spread into the top-level properties.
            val customTabData = hashMapOf<String, String>()
            customTabData[SegmentKeys.PROPERTY_NAME] = customTab.name
            customTabData[SegmentKeys.PROPERTY_URL] = customTab.url
            properties[SegmentKeys.CUSTOM_TAB] = customTabData

            segmentEvent.properties = properties

            emitter.onSuccess(segmentEvent)
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    override fun trackEventJoin(eventId: Long?): Disposable {
        // Starts the join tracker right away.
        return executeTask(trackEventJoinAsync(eventId))
    }

    override fun trackEventJoinAsync(eventId: Long?): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getEventActionKey(SegmentKeys.ACTION_PART_JOIN),
                    SegmentKeys.ACTION_EVENT_JOIN_TITLE
            )

            // A null id skips the lookup, and getEventProperties then sends a null event id and
            // name.
            val event = if (eventId != null) {
                EventHelper.getEvent(eventId)
            } else {
                null
            }

            val properties = getEventProperties(event)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_EVENT
            // For example, gathering type community gives 2, while a missing event gives 0.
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

            // The event is used as given; a null event sends a null id and name.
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

            // Uses the Long overload, so the event is looked up by id when the Single is
            // subscribed.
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
            // A parent session id that is neither null nor EMPTY_LONG picks the session key,
            // otherwise the item key. The properties still come from
            // getInternalLinkParentProperties, which has its own positive-id rule.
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

            // Parent context plus the Property as the target.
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

            // Same key choice as the external link; the target is described by the item and its
            // component type.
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
            // The item is looked up by id. An unknown id leaves the id, name, event and component
            // fields null, but the message is still tracked.
            val item = ListItemHelper.getItem(itemId)
            // The title constant is the session chat title, also used by the item and video room
            // chat trackers.
            val segmentEvent = SegmentEvent(
                    getChatMessageSendKey(SegmentKeys.ACTION_PART_ITEM),
                    SegmentKeys.ACTION_SESSION_CHAT_MESSAGE_TITLE
            )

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

            // The item is the child of its component, so event and component details come from
            // componentId.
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
            // The key reads event, the item part, content, view, through the nested builder in
            // getEventContentViewKey.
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
            // The key reads event, item, the schedule-meeting part and click.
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

            // Same properties as the item click; only the key and the title differ.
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
            // The key parts are app, the language part and the change part.
            val segmentEvent = SegmentEvent(
                    ActionKeyBuilder()
                            .addPart(SegmentKeys.ACTION_PART_APP)
                            .addPart(SegmentKeys.ACTION_PART_LANGUAGE)
                            .addPart(SegmentKeys.ACTION_PART_CHANGE)
                            .build(),
                    SegmentKeys.ACTION_LANGUAGE_CHANGE_TITLE
            )

            // Only the id of the event the user is inside is sent.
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
            // Emits only when the live stream is found in Realm; else it fails, so the task ends
            Realm.getDefaultInstance().use { realm ->
                RealmInteractorImpl
                        .getAndCopyFromRealmById(realm, LiveStream::class.java, liveStreamId)
                        ?.also { liveStream ->
                            val segmentEvent = SegmentEvent(
                                    getChatMessageSendKey(SegmentKeys.ACTION_PART_LIVE_STREAM),
                                    SegmentKeys.ACTION_LIVE_STREAM_CHAT_MESSAGE_TITLE
                            )

                            // Built only when the stream is found, with the stream as the child of
                            // its component.
                            val properties = getComponentChildClickProperties(
                                    liveStream.id,
                                    liveStream.componentId
                            )
                            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_LIVE_STREAM
                            // The name comes from liveStream.getComponent(), a separate route to
                            // the component from the componentId lookup above.
                            properties[SegmentKeys.PROPERTY_NAME] = liveStream.getComponent()?.name
                            segmentEvent.properties = properties

                            emitter.onSuccess(segmentEvent)
                            // return@create leaves the lambda after success, so the onError below
                            // is not also called.
                            return@create
                        }
            }
            // Reached only when no stored live stream was found; the Completable fails and nothing
            // is logged.
            emitter.onError(NoSuchElementException("No stored live stream $liveStreamId"))
        }
                .flatMapCompletable { this.logAsync(it) }
    }

    // Each tracker builds its SegmentEvent lazily and sends it through logAsync.
  /* Live Stream events */

  override fun trackLiveStreamClick(liveStream: LiveStream): Disposable =
    executeTask(trackLiveStreamClickAsync(liveStream))

  /**
   * Builds the live stream click event inside Single.create, so the stream's fields are read at
   * subscribe time, and then logs it.
   */
  override fun trackLiveStreamClickAsync(liveStream: LiveStream): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventClickKey(SegmentKeys.ACTION_PART_LIVE_STREAM),
        SegmentKeys.ACTION_LIVE_STREAM_CLICK_TITLE
      )
      val properties = getComponentChildClickProperties(liveStream.id, liveStream.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_LIVE_STREAM
      // The name copies component_name, which is null when the component is unknown.
      properties[SegmentKeys.PROPERTY_NAME] = properties[SegmentKeys.PROPERTY_COMPONENT_NAME]
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  override fun trackLiveStreamView(liveStream: LiveStream): Disposable =
    executeTask(trackLiveStreamViewAsync(liveStream))

  /**
   * Same properties as the live stream click, with the view key and title.
   */
  override fun trackLiveStreamViewAsync(liveStream: LiveStream): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventViewKey(SegmentKeys.ACTION_PART_LIVE_STREAM),
        SegmentKeys.ACTION_LIVE_STREAM_VIEW_TITLE
      )
      val properties = getComponentChildClickProperties(liveStream.id, liveStream.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_LIVE_STREAM
      properties[SegmentKeys.PROPERTY_NAME] = properties[SegmentKeys.PROPERTY_COMPONENT_NAME]
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  override fun trackLiveStreamWatching(liveStream: LiveStream): Disposable =
    executeTask(trackLiveStreamWatchingAsync(liveStream))

  /**
   * A periodic watch ping for a live stream, using the event, type, watch, ping key.
   */
  override fun trackLiveStreamWatchingAsync(liveStream: LiveStream): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventStreamWatchingKey(SegmentKeys.ACTION_PART_LIVE_STREAM),
        SegmentKeys.STREAM_WATCHING
      )
      val properties = getComponentChildClickProperties(liveStream.id, liveStream.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_LIVE_STREAM
      // Unlike click and view, a missing component gives EMPTY_STR instead of null.
      properties[SegmentKeys.PROPERTY_NAME] = liveStream.getComponent()?.name ?: StaticFields.EMPTY_STR
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  /* Auth events */

  override fun trackLogin(providerType: String): Completable = Single
    .fromCallable {
      // getMyself runs at subscribe time and fails the chain when nobody is signed in.
      getMyself()
    }
    .flatMapCompletable {
      // identify must complete before andThen subscribes the event Single, so a failed identify,
      // for example a failed token lookup, also skips the login event.
      identifyAsync(it)
    }.andThen(Single.create<SegmentEvent> { emitter ->
      val event = SegmentEvent(
        getUserActionKey(SegmentKeys.ACTION_PART_LOGIN),
        SegmentKeys.ACTION_LOGIN_TITLE
      )
      // Only the provider is sent, mapped by getSegmentLoginProviderType; for example linkedin.com
      // is sent as linkedin.
      event.properties = mutableMapOf<String, Any?>(
        SegmentKeys.PROPERTY_LOGIN_PROVIDER to getSegmentLoginProviderType(providerType)
      )
      emitter.onSuccess(event)
    }).flatMapCompletable { logAsync(it) }

  /**
   * Returned only as a Completable; the caller subscribes it. Only the inside event's id is sent.
   */
  override fun trackLogout(): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getUserActionKey(SegmentKeys.ACTION_PART_LOGOUT),
        SegmentKeys.ACTION_LOGOUT_TITLE
      )
      segmentEvent.properties = getInsideEventProperties()
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  override fun trackPostClick(post: Post): Disposable =
    executeTask(trackPostClickAsync(post))

  override fun trackPostClickAsync(post: Post): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventClickKey(SegmentKeys.ACTION_PART_POST),
        SegmentKeys.ACTION_POST_CLICK_TITLE
      )
      // The post is the child of its component.
      val properties = getComponentChildClickProperties(post.id, post.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_POST
      // A post is named after its component, so the name is null when the component is unknown.
      properties[SegmentKeys.PROPERTY_NAME] = properties[SegmentKeys.PROPERTY_COMPONENT_NAME]
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  override fun trackPostView(post: Post): Disposable =
    executeTask(trackPostViewAsync(post))

  override fun trackPostViewAsync(post: Post): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventViewKey(SegmentKeys.ACTION_PART_POST),
        SegmentKeys.ACTION_POST_VIEW_TITLE
      )
      val properties = getComponentChildClickProperties(post.id, post.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_POST
      // Same properties as the post click, with the view key and title.
      properties[SegmentKeys.PROPERTY_NAME] = properties[SegmentKeys.PROPERTY_COMPONENT_NAME]
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  /**
   * Map is the app's own entity, written out in full so it does not clash with
   * kotlin.collections.Map.
   */
  override fun trackMapView(map: com.zalviren.carbon.model.entity.Map): Disposable =
    executeTask(trackMapViewAsync(map))

  override fun trackMapViewAsync(map: com.zalviren.carbon.model.entity.Map): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventViewKey(SegmentKeys.ACTION_PART_MAP),
        SegmentKeys.SCREEN_MAP_TITLE
      )
      val properties = getComponentChildClickProperties(map.id, map.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_MAP
      // A map is named by its own name, unlike posts and web items.
      properties[SegmentKeys.PROPERTY_NAME] = map.name
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  override fun trackProfileView(user: User?): Disposable =
    executeTask(trackProfileViewAsync(user))

  override fun trackProfileViewAsync(user: User?): Completable = Single
    .fromCallable {
      // The own profile is not tracked; the list wraps a value that may be null
      listOf(if (user?.id == getMyself().id) null else user)
    }
    .flatMapCompletable { users ->
      val stepUser = users.firstOrNull()
      // Null here means either the user's own profile or a null user; both complete without
      // logging.
      if (stepUser == null) {
        Completable.complete()
      } else {
        Single.create<SegmentEvent> { emitter ->
          val segmentEvent = SegmentEvent(
            ActionKeyBuilder()
              .addPart(SegmentKeys.ACTION_PART_PROFILE)
              .addPart(SegmentKeys.ACTION_PART_VIEW)
              .build(),
            SegmentKeys.ACTION_PROFILE_VIEW_TITLE
          )
          val properties = getInsideEventProperties()
          // The viewed user's id and name are added on top of the inside event's id.
          properties[SegmentKeys.PROPERTY_ID] = stepUser.id
          properties[SegmentKeys.PROPERTY_NAME] = stepUser.fullName
          properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_USER
          segmentEvent.properties = properties
          emitter.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
      }
    }

  override fun trackPushNotificationClick(
    event: Event?,
    title: String?,
    body: String?,
    type: Int?
  ): Disposable = executeTask(trackPushNotificationClickAsync(event, title, body, type))

  override fun trackPushNotificationClickAsync(
    event: Event?,
    title: String?,
    body: String?,
    type: Int?
  ): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        ActionKeyBuilder()
          .addPart(SegmentKeys.ACTION_PART_PUSH_NOTIFICATION)
          .addPart(SegmentKeys.ACTION_PART_CLICK)
          .build(),
        SegmentKeys.ACTION_NOTIFICATION_CLICK_TITLE
      )
      // The Event overload; a null event sends a null id and name.
      val properties = getEventProperties(event)
      properties[SegmentKeys.PROPERTY_NOTIFICATION_TITLE] = title
      properties[SegmentKeys.PROPERTY_NOTIFICATION_BODY] = body
      // The notification type is sent as given, null included.
      properties[SegmentKeys.PROPERTY_NOTIFICATION_TYPE] = type
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable {
      logAsync(it)
    }

  /* QR events */

  override fun trackQrShare(eventId: Long?, componentId: Long?): Disposable =
    executeTask(trackQrShareAsync(eventId, componentId))

  override fun trackQrShareAsync(eventId: Long?, componentId: Long?): Completable = Single
    .fromCallable {
      // Finds the current user's attendee in the given event; a null eventId skips the lookup. The
      // value is wrapped in a list because a Single cannot emit null.
      listOf(
        if (eventId != null) AttendeeHelper.getEventAttendee(eventId, getMyself().id) else null
      )
    }
    .flatMapCompletable { attendees ->
      val attendee = attendees.firstOrNull()
      if (attendee == null) {
        // Without an attendee nothing is tracked and the Completable simply completes.
        Completable.complete()
      } else {
        Single.create<SegmentEvent> { emitter ->
          val component = if (componentId != null) ComponentHelper.getComponent(componentId) else null
          val segmentEvent = SegmentEvent(
            getQrActionKey(SegmentKeys.ACTION_PART_SHARE),
            SegmentKeys.ACTION_QR_SHARE_TITLE
          )
          // Event id and name come from the attendee's own event rather than from eventId.
          val properties = getEventProperties(attendee.event)
          properties[SegmentKeys.PROPERTY_ID] = attendee.id
          properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_ATTENDEE
          properties[SegmentKeys.PROPERTY_NAME] = attendee.getUser().fullName
          properties[SegmentKeys.PROPERTY_COMPONENT_ID] = componentId
          properties[SegmentKeys.PROPERTY_COMPONENT_NAME] = component?.name
          properties[SegmentKeys.PROPERTY_FEATURE_TYPE_ID] = component?.featureTypeId
          segmentEvent.properties = properties
          emitter.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
      }
    }

  /* Session events */

  override fun trackSessionChatMessage(sessionId: Long): Disposable =
    executeTask(trackSessionChatMessageAsync(sessionId))

  override fun trackSessionChatMessageAsync(sessionId: Long): Completable =
    Single.create<SegmentEvent> { emitter ->
      val session = SessionHelper.getSession(sessionId)
      // The session is looked up by id just above; an unknown id still logs, with null session
      // fields.
      val segmentEvent = SegmentEvent(
        getChatMessageSendKey(SegmentKeys.ACTION_PART_SESSION),
        SegmentKeys.ACTION_SESSION_CHAT_MESSAGE_TITLE
      )
      // The session is the child of its component, with the same keys as the other component
      // children.
      val properties = getComponentChildClickProperties(session?.id, session?.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_SESSION
      properties[SegmentKeys.PROPERTY_NAME] = session?.name
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable {
      logAsync(it)
    }

  override fun trackSessionClick(session: Session): Disposable =
    executeTask(trackSessionClickAsync(session))

  override fun trackSessionClickAsync(session: Session): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventClickKey(SegmentKeys.ACTION_PART_SESSION),
        SegmentKeys.ACTION_SESSION_CLICK_TITLE
      )
      // Event and component details come from the session's componentId.
      val properties = getComponentChildClickProperties(session.id, session.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_SESSION
      properties[SegmentKeys.PROPERTY_NAME] = session.name
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  override fun trackSessionStreamWatching(session: Session): Disposable =
    executeTask(trackSessionStreamWatchingAsync(session))

  override fun trackSessionStreamWatchingAsync(session: Session): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventStreamWatchingKey(SegmentKeys.ACTION_PART_SESSION),
        SegmentKeys.STREAM_WATCHING
      )
      // A periodic watch ping for a session, using the event, type, watch, ping key.
      val properties = getComponentChildClickProperties(session.id, session.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_SESSION
      properties[SegmentKeys.PROPERTY_NAME] = session.name
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  override fun trackSessionView(session: Session): Disposable =
    executeTask(trackSessionViewAsync(session))

  override fun trackSessionViewAsync(session: Session): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventViewKey(SegmentKeys.ACTION_PART_SESSION),
        SegmentKeys.ACTION_SESSION_VIEW_TITLE
      )
      // Same properties as the session click, with the view key and title.
      val properties = getComponentChildClickProperties(session.id, session.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_SESSION
      properties[SegmentKeys.PROPERTY_NAME] = session.name
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  override fun trackSessionWatchLiveClick(session: Session): Disposable =
    executeTask(trackSessionWatchLiveClickAsync(session))

    override fun trackSessionWatchLiveClickAsync(session: Session): Completable {
        return Single.create<SegmentEvent> {
            // The key is built inline from the parts event, session, the watch-live part and
            // click.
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
            // The key is built inline from the parts event, session, the watch-on-desktop part and
            // click.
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
            // The key is built inline from the parts event, session, the watch-replay part and
            // click.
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

    /**
     * Starts the signup tracker right away.
     */
    override fun trackSignup(providerType: String): Disposable {
        return executeTask(trackSignupAsync(providerType))
    }

    override fun trackSignupAsync(providerType: String): Completable {
        // Identifies the new user before the sign-up event is logged
        return Single.fromCallable {
            getMyself()
        }.flatMapCompletable {
            // identifyAsync must complete before andThen subscribes the event Single; an identify
            // failure skips the signup event.
            identifyAsync(it)
        }
                .andThen(Single.create<SegmentEvent> {
                    val segmentEvent = SegmentEvent(
                            getUserActionKey(SegmentKeys.ACTION_PART_SIGNUP),
                            SegmentKeys.ACTION_SIGNUP_TITLE
                    )

                    // Only the mapped provider name is sent, just as for login.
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
            // The name is the account's typeId as text, not a display name.
            properties[SegmentKeys.PROPERTY_NAME] = socialAccount.typeId.toString()
            segmentEvent.properties = properties

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    override fun trackUserDelete(): Completable {
        return Single.create<SegmentEvent> {
            val segmentEvent = SegmentEvent(
                    getUserActionKey(SegmentKeys.ACTION_PART_DELETE),
                    SegmentKeys.ACTION_USER_DELETE_TITLE
            )

            // Returned only as a Completable. Only the inside event's id is sent.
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

            // The caller supplies both ids, so the component lookup uses componentId directly and
            // videoRoomId becomes id.
            val properties = getComponentChildClickProperties(videoRoomId, componentId)
            properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_VIDEO_ROOM
            // The name is taken from the argument; no video room lookup happens.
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

            // The web item is the child of its component.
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

            // The target fields depend on the item's whatsUpType; see getWhatsUpClickProperties.
            segmentEvent.properties = getWhatsUpClickProperties(whatsUpItem)

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    override fun unIdentify(): Completable {
        // Logged when the Completable is built, even if it is never subscribed.
        Logger.debug(TAG, "unIdentify() called")

        // reset runs only on subscribe. In Segment it clears the stored user id and traits and
        // creates a new anonymous id.
        return Completable.fromCallable {
            getAnalytics().reset()
        }
    }

    override fun sendEvent(event: SegmentEvent) {
        Logger.debug(TAG, "sendEvent() called with event:$event")

        // Copies the event's map into a new Segment Properties, so adding action_key does not
        // change the event's own map.
        var properties =
                event.properties?.let { eventProps ->
                    Properties().also { it.putAll(eventProps) }
                }

        // Without properties an empty Properties is used, so action_key is still sent.
        if (properties == null) properties = Properties()

        // Added last, so it overwrites any action_key already present in the event's properties.
        properties.put(
                "action_key",
                event.actionKey
        )

        // Tracked under the event name. Options built from integrations and contexts are passed
        // through whenItsTrue only when both are non-null.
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
     * Same preparation as sendEvent, but the event is reported as a screen, with the event's
     * category as well as its name.
     */
    override fun sendScreen(event: SegmentEvent) {
        Logger.debug(TAG, "sendScreen() called with event:$event")

        var properties =
                event.properties?.let { eventProps ->
                    Properties().also { it.putAll(eventProps) }
                }

        // Without properties an empty Properties is used, so action_key is still sent.
        if (properties == null) properties = Properties()

        // Added last, so it overwrites any action_key already in the properties.
        properties.put(
                "action_key",
                event.actionKey
        )

        // The screen call takes the category first, then the name, the properties and the optional
        // Options.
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

    /**
     * Wraps the given component in Single.just, so the shared click path runs without a lookup.
     */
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
            // Wrapped in a list because a Single cannot emit null, so a missing event can reach
            // the check below.
            listOf(event ?: EventHelper.getInsideEvent())
        }.flatMapCompletable { events ->
            val currentEvent = events.firstOrNull()

            if (currentEvent == null) {
                Completable.complete()
            } else {
                Single.create<SegmentEvent> {
                    val segmentEvent = SegmentEvent(
                            getEventActionKey(SegmentKeys.ACTION_PART_LEAVE),
                            SegmentKeys.ACTION_EVENT_LEAVE_TITLE
                    )

                    // The Event overload is used, so no second lookup by id happens.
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
        // Starts the session-target internal link tracker right away.
        return executeTask(
                trackInternalLinkClickAsync(
                        parentSessionId,
                        parentItemId,
                        session
                )
        )
    }

    /**
     * Base map for event-scoped trackers: event_id and event_name from the event, both null for a
     * null event. A new mutable map is returned on each call, so callers can add keys freely.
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
        // Starts the video-room-target internal link tracker right away.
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

            // Parent context plus the session as the target, always typed Session.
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

            // Parent context plus the video room as the target, with its component looked up by
            // id.
            segmentEvent.properties = getInternalLinkClickVideoRoomProperties(
                    parentSessionId,
                    parentItemId,
                    videoRoom
            )

            it.onSuccess(segmentEvent)
        }.flatMapCompletable { logAsync(it) }
    }

    /**
     * error_code is the response model's retCode as text, not an HTTP status. error_type is the
     * error's own type, also sent as text.
     */
    override fun logBackendError(error: Error, baseResponse: BaseResponseModel) {
        val event = SegmentEvent(getErrorActionKey("backend"), "Backend Error")
        event.properties = mutableMapOf<String, Any?>(
                "error_code" to baseResponse.retCode.toString(),
                "error_message" to error.errorMessage,
                "error_type" to "${error.errorType}"
        )
        log(event)
    }

    override fun logBackendError(response: okhttp3.Response) {
        val event = SegmentEvent(getErrorActionKey("backend"), "Backend Error")
        // error_code is the HTTP status as a number, while the other overloads send text. The
        // message joins the request URL with the status message, and error_type is 0.
        event.properties = mutableMapOf<String, Any?>(
                "error_code" to response.code(),
                "error_message" to "requestUrl: ${response.request().url()} message: ${response.message()}",
                "error_type" to "0"
        )
        // Sent synchronously through log, like the other error loggers.
        log(event)
    }
}
