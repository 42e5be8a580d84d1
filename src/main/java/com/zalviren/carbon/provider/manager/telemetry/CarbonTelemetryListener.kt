/*
 * Declares the app's analytics contract on top of FrameTelemetryListener. It covers identifying
 * and un-identifying the user, attaching user and global attributes, logging backend errors, and
 * recording one named action per method. Most actions come as a Disposable and Completable pair.
 * Login, logout, user deletion and unIdentify return only a Completable, and one QR share form
 * exists only as a Completable. CarbonNetworkManager calls the okhttp3 logBackendError overload
 * for each unsuccessful HTTP response it handles.
 */
package com.zalviren.carbon.provider.manager.telemetry

import com.zalviren.carbon.model.base.WhatsUpItem
import com.zalviren.carbon.model.chatkit.Conversation
import com.zalviren.carbon.model.entity.Announcement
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
import com.drarerex.frame.provider.manager.telemetry.FrameTelemetryListener
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import retrofit2.Response

/**
 * Analytics of the app: identifies the user and tracks what they do. Each tracked action comes as
 * a pair: the Async variant returns a cold Completable, the other starts it and returns the
 * Disposable.
 */
interface CarbonTelemetryListener : FrameTelemetryListener {

    /**
     * identifyAsync and identifyAnonymousUserAsync are the Completable forms of identify and
     * identifyAnonymousUser further down; each pair takes the same arguments.
     */
    fun identifyAsync(user: User): Completable

    fun identifyAnonymousUserAsync(): Completable

    fun trackAddContactAsync(user: User): Completable

    /**
     * This one-argument form has no eventId and no Disposable counterpart; the two-argument
     * trackQrShare pair further down also takes the event id, and overload resolution picks by
     * argument count.
     */
    fun trackQrShareAsync(componentId: Long?): Completable

    /**
     * addUserAttributes and addGlobalAttributes return Unit, so there is nothing to subscribe to
     * or dispose; in Kotlin the map's keys and values are non-null types.
     */
    fun addUserAttributes(attributes: Map<String, Any>)

    fun addGlobalAttributes(attributes: Map<String, Any>)

    fun identify(user: User): Disposable

    fun identifyAnonymousUser(): Disposable

    fun initialize()

    /**
     * This is one of three logBackendError overloads. It takes a Retrofit Response; the others
     * take an okhttp3 Response or a parsed Error with its BaseResponseModel. All three return Unit
     * rather than an Rx type.
     */
    fun logBackendError(response: Response<Any>)

    fun trackAddContact(user: User): Disposable

    fun trackAnnouncementClick(announcement: Announcement): Disposable

    fun trackAnnouncementClickAsync(announcement: Announcement): Completable

    fun trackAnnouncementView(announcement: Announcement): Disposable

    fun trackAnnouncementViewAsync(announcement: Announcement): Completable

    fun trackAppInstall(): Disposable

    fun trackAppInstallAsync(): Completable

    /**
     * All three arguments are nullable, so a rating can be reported without an event id, an answer
     * or feedback text.
     */
    fun trackAppRate(eventId: Long?, response: Boolean?, feedback: String?): Disposable

    fun trackAppRateAsync(eventId: Long?, response: Boolean?, feedback: String?): Completable

    fun trackAppRefer(): Disposable

    fun trackAppReferAsync(): Completable

    fun trackAttachmentClick(parentSessionId: Long?, parentItemId: Long?, item: Item): Disposable

    fun trackAttachmentClickAsync(parentSessionId: Long?, parentItemId: Long?, item: Item): Completable

    fun trackAttendeeClick(eventId: Long, attendeeId: Long): Disposable

    fun trackAttendeeClickAsync(eventId: Long, attendeeId: Long): Completable

    /**
     * Banner is nullable in both the click and view pairs, so implementations must accept null
     * here.
     */
    fun trackBannerClick(banner: Banner?): Disposable

    fun trackBannerClickAsync(banner: Banner?): Completable

    fun trackBannerView(banner: Banner?): Disposable

    fun trackBannerViewAsync(banner: Banner?): Completable

    /**
     * This form takes only the id; a second overload near the end takes the whole Component, and
     * both have Async counterparts.
     */
    fun trackComponentClick(componentId: Long): Disposable

    fun trackComponentClickAsync(componentId: Long): Completable

    fun trackConversationDelete(conversation: Conversation): Disposable

    fun trackConversationDeleteAsync(conversation: Conversation): Completable

    fun trackConversationReportClick(conversation: Conversation): Disposable

    fun trackConversationReportClickAsync(conversation: Conversation): Completable

    fun trackConversationStart(conversation: Conversation): Disposable

    fun trackConversationStartAsync(conversation: Conversation): Completable

    /**
     * addedUserIds is a non-null Array<String>, which Java callers see as String[].
     */
    fun trackConversationUserAdd(conversation: Conversation, addedUserIds: Array<String>): Disposable

    fun trackConversationUserAddAsync(conversation: Conversation, addedUserIds: Array<String>): Completable

    /**
     * Either parent id may be null; the CustomTab itself is required.
     */
    fun trackCustomTabClick(parentSessionId: Long?, parentLiveStreamId: Long?, customTab: CustomTab): Disposable

    fun trackCustomTabClickAsync(parentSessionId: Long?, parentLiveStreamId: Long?, customTab: CustomTab): Completable

    fun trackEventJoin(eventId: Long?): Disposable

    fun trackEventJoinAsync(eventId: Long?): Completable

    /**
     * Event is nullable here and in trackEventLeave, while trackEventJoin takes only a nullable
     * id.
     */
    fun trackEventRefresh(event: Event?): Disposable

    fun trackEventRefreshAsync(event: Event?): Completable

    fun trackEventUptime(eventId: Long): Disposable

    fun trackEventUptimeAsync(eventId: Long): Completable

    fun trackExternalLinkClick(parentSessionId: Long?, parentItemId: Long?, property: Property): Disposable

    fun trackExternalLinkClickAsync(parentSessionId: Long?, parentItemId: Long?, property: Property): Completable

    /**
     * This is the Item overload of trackInternalLinkClick. Session and VideoRoom overloads with
     * the same parent ids come near the end, and the compiler picks one by the static type of the
     * third argument.
     */
    fun trackInternalLinkClick(parentSessionId: Long?, parentItemId: Long?, item: Item): Disposable

    fun trackInternalLinkClickAsync(parentSessionId: Long?, parentItemId: Long?, item: Item): Completable

    fun trackItemChatMessage(itemId: Long): Disposable

    fun trackItemChatMessageAsync(itemId: Long): Completable

    fun trackItemClick(item: Item): Disposable

    fun trackItemClickAsync(item: Item): Completable

    fun trackItemContentView(item: Item): Disposable

    fun trackItemContentViewAsync(item: Item): Completable

    fun trackItemScheduleMeetingClick(item: Item): Disposable

    fun trackItemScheduleMeetingClickAsync(item: Item): Completable

    fun trackItemView(item: Item): Disposable

    fun trackItemViewAsync(item: Item): Completable

    fun trackLanguageChange(): Disposable

    fun trackLanguageChangeAsync(): Completable

    fun trackLiveStreamChatMessage(liveStreamId: Long): Disposable

    fun trackLiveStreamChatMessageAsync(liveStreamId: Long): Completable

    fun trackLiveStreamClick(liveStream: LiveStream): Disposable

    fun trackLiveStreamClickAsync(liveStream: LiveStream): Completable

    fun trackLiveStreamView(liveStream: LiveStream): Disposable

    fun trackLiveStreamViewAsync(liveStream: LiveStream): Completable

    fun trackLiveStreamWatching(liveStream: LiveStream): Disposable

    fun trackLiveStreamWatchingAsync(liveStream: LiveStream): Completable

    /**
     * trackLogin takes a non-null provider type but, unlike trackSignup, has no Disposable form,
     * leaving subscription and disposal to the caller.
     */
    fun trackLogin(providerType: String): Completable

    fun trackLogout(): Completable

    fun trackPostClick(post: Post): Disposable

    fun trackPostClickAsync(post: Post): Completable

    fun trackPostView(post: Post): Disposable

    fun trackPostViewAsync(post: Post): Completable

    /**
     * The parameter uses the fully qualified model Map so it does not clash with Kotlin's Map used
     * by the attribute methods above.
     */
    fun trackMapView(map: com.zalviren.carbon.model.entity.Map): Disposable

    fun trackMapViewAsync(map: com.zalviren.carbon.model.entity.Map): Completable

    fun trackProfileView(user: User?): Disposable

    fun trackProfileViewAsync(user: User?): Completable

    /**
     * Every argument is nullable, including the notification type as Int?.
     */
    fun trackPushNotificationClick(event: Event?, title: String?, body: String?, type: Int?): Disposable

    fun trackPushNotificationClickAsync(event: Event?, title: String?, body: String?, type: Int?): Completable

    fun trackQrShare(eventId: Long?, componentId: Long?): Disposable

    fun trackQrShareAsync(eventId: Long?, componentId: Long?): Completable

    fun trackSessionChatMessage(sessionId: Long): Disposable

    fun trackSessionChatMessageAsync(sessionId: Long): Completable

    fun trackSessionClick(session: Session): Disposable

    fun trackSessionClickAsync(session: Session): Completable

    fun trackSessionStreamWatching(session: Session): Disposable

    fun trackSessionStreamWatchingAsync(session: Session): Completable

    fun trackSessionView(session: Session): Disposable

    fun trackSessionViewAsync(session: Session): Completable

    fun trackSessionWatchLiveClick(session: Session): Disposable

    fun trackSessionWatchLiveClickAsync(session: Session): Completable

    fun trackSessionWatchOnDesktopClick(session: Session): Disposable

    fun trackSessionWatchOnDesktopClickAsync(session: Session): Completable

    fun trackSessionWatchReplayClick(session: Session): Disposable

    fun trackSessionWatchReplayClickAsync(session: Session): Completable

    fun trackSignup(providerType: String): Disposable

    fun trackSignupAsync(providerType: String): Completable

    fun trackSocialAccountClick(socialAccount: SocialAccount): Disposable

    fun trackSocialAccountClickAsync(socialAccount: SocialAccount): Completable

    /**
     * trackUserDelete, like trackLogout and unIdentify, exists only as a Completable.
     */
    fun trackUserDelete(): Completable

    fun trackVideoRoomChatMessage(componentId: Long, videoRoomId: Long, videoRoomName: String): Disposable

    fun trackVideoRoomChatMessageAsync(componentId: Long, videoRoomId: Long, videoRoomName: String): Completable

    fun trackWebItemView(item: WebItem): Disposable

    fun trackWebItemViewAsync(item: WebItem): Completable

    fun trackWhatsUpClick(whatsUpItem: WhatsUpItem): Disposable

    fun trackWhatsUpClickAsync(whatsUpItem: WhatsUpItem): Completable

    fun unIdentify(): Completable

    fun trackComponentClick(component: Component): Disposable

    fun trackComponentClickAsync(component: Component): Completable

    fun trackEventLeave(event: Event?): Disposable

    fun trackEventLeaveAsync(event: Event?): Completable

    fun trackInternalLinkClick(parentSessionId: Long?, parentItemId: Long?, session: Session): Disposable

    fun trackInternalLinkClick(parentSessionId: Long?, parentItemId: Long?, videoRoom: VideoRoom): Disposable

    fun trackInternalLinkClickAsync(parentSessionId: Long?, parentItemId: Long?, session: Session): Completable

    fun trackInternalLinkClickAsync(parentSessionId: Long?, parentItemId: Long?, videoRoom: VideoRoom): Completable

    /**
     * This overload is for an error already parsed from a response body, paired with the
     * BaseResponseModel it came in.
     */
    fun logBackendError(error: Error, baseResponse: BaseResponseModel)

    /**
     * CarbonNetworkManager.handleResponse calls this overload with each unsuccessful response when
     * a listener was given to its Builder.
     */
    fun logBackendError(response: okhttp3.Response)
}
