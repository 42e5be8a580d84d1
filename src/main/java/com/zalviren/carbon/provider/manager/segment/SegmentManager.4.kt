/*
 * Turns app actions into analytics events and sends them through Segment. Each track method builds
 * one SegmentEvent inside Single.create. That means the key, the event name and the property map
 * are computed only when the returned Completable is subscribed, not when the method is called.
 * The event is then handed to logAsync. Property maps mostly come from
 * getComponentChildClickProperties and are extended with a type and a name for each item kind.
 * Sign-up runs an identify step ahead of its event, while unIdentify and trackUserDelete pass
 * their work to executeTask and return a Disposable instead of a Completable.
 */
package com.zalviren.carbon.provider.manager.segment

import com.zalviren.carbon.model.base.WhatsUpItem
import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.model.entity.Post
import com.zalviren.carbon.model.entity.Session
import com.zalviren.carbon.model.entity.SocialAccount
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.model.entity.WebItem
import com.zalviren.carbon.provider.helper.AttendeeHelper
import com.zalviren.carbon.provider.helper.ComponentHelper
import com.zalviren.carbon.provider.helper.SessionHelper
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.segment.analytics.Traits
import com.drarerex.frame.provider.helper.Logger
import com.drarerex.frame.provider.manager.telemetry.Telemetry
import io.intercom.android.sdk.Intercom
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Serves both the app's telemetry listener hooks and the generic Telemetry contract typed to
 * SegmentEvent, so every event built here is a SegmentEvent passed to logAsync.
 */
class SegmentManager : CarbonTelemetryListener, Telemetry<SegmentEvent> {

    companion object {
        private const val TAG = "Telemetry"
    }

    override fun trackSignupAsync(providerType: String): Completable {
        // getMyself runs on subscription. identifyAsync must complete before concatWith subscribes
        // to the sign-up part, so if identify fails, no Signed Up event is built or logged.
        return Single.fromCallable { getMyself() }
                .flatMapCompletable { user ->
                    identifyAsync(user)
                }
                .concatWith(Single.create<SegmentEvent> { emitter ->
                    val event = SegmentEvent(getUserActionKey("sign_up"), "Signed Up").apply {
                        // The raw providerType is not stored; it goes through
                        // getSegmentLoginProviderType first and the result is kept under provider.
                        setProperties(mapOf("provider" to getSegmentLoginProviderType(providerType)))
                    }
                    emitter.onSuccess(event)
                }
                        .flatMapCompletable { event ->
                            logAsync(event)
                        })
    }

    override fun trackUserDelete(): Disposable {
        // Unlike most track methods, this one goes to executeTask and returns a Disposable, so the
        // caller cannot chain further work after it.
        return executeTask(Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getUserActionKey("delete"), "Account Deleted").apply {
                // The property map is replaced wholesale by the generic inside-event properties;
                // no account details are added.
                properties = getInsideEventProperties()
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                })
    }

    override fun trackPushNotificationClickAsync(event: Event?, title: String?, body: String?, notificationType: Int?): Completable {
        // Single.create turns an exception thrown while building the event into an error of this
        // Completable, rather than a throw at call time.
        return Single.create<SegmentEvent> { emitter ->
            val segmentEvent = SegmentEvent(ActionKeyBuilder()
                    .addPart("push_notification")
                    .addPart("click")
                    .build(), "Push Notification Clicked")
            // The helper's map is extended in place, so it must be mutable. Title, body and type
            // are stored even when null, and each overwrites any same-named key from
            // getEventProperties.
            segmentEvent.properties = getEventProperties(event).apply {
                put("notification_title", title)
                put("notification_body", body)
                put("notification_type", notificationType)
            }
            emitter.onSuccess(segmentEvent)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackPostViewAsync(post: Post): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getEventViewKey("post"), "Post Viewed")
            // name is copied from the component_name entry that the helper put into this same map,
            // so the event carries the component's name rather than anything from the post; if
            // that entry is absent, name is null.
            event.properties = getComponentChildClickProperties(post.id, post.componentId).apply {
                put("type", "Post")
                put("name", get("component_name"))
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackProfileViewAsync(user: User?): Completable {
        // the user's own profile is not tracked
        return Single.fromCallable {
                    // listOfNotNull turns both a null user and the signed-in user's own profile
                    // into an empty list. getMyself is called only for a non-null user, because &&
                    // short-circuits. Example: viewing user 7 while signed in as 7 gives an empty
                    // list, while viewing user 8 gives a one-element list.
                    listOfNotNull(if (user != null && user.id == getMyself().id) null else user)
                }
                .flatMapCompletable { users ->
                    val profile = users.firstOrNull()
                    // An empty list means there is nothing to track, so the chain completes
                    // without logging anything.
                    if (profile == null) {
                        Completable.complete()
                    } else {
                        Single.create<SegmentEvent> { emitter ->
                            val event = SegmentEvent(ActionKeyBuilder()
                                    .addPart("profile")
                                    .addPart("view")
                                    .build(), "Profile Viewed")
                            // Starts from getInsideEventProperties rather than the component-child
                            // helper, then adds the viewed user's id, full name and a fixed type.
                            event.properties = getInsideEventProperties().apply {
                                put("id", profile.id)
                                put("name", profile.fullName)
                                put("type", "User")
                            }
                            emitter.onSuccess(event)
                        }
                                .flatMapCompletable { event ->
                                    logAsync(event)
                                }
                    }
                }
    }

    override fun trackSessionViewAsync(session: Session): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getEventViewKey("session"), "Session Viewed")
            event.properties = getComponentChildClickProperties(session.id, session.componentId).apply {
                put("type", "Session")
                put("name", session.name)
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackSessionChatMessageAsync(sessionId: Long): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val session = SessionHelper.getSession(sessionId)
            // Shares the Message Sent name with the video room chat event; only the key and the
            // type property tell the two apart.
            val event = SegmentEvent(getChatMessageSendKey("session"), "Message Sent")
            event.properties = getComponentChildClickProperties(session?.id, session?.componentId).apply {
                put("type", "Session")
                put("name", session?.name)
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackSessionClickAsync(session: Session): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getEventClickKey("session"), "Session Clicked")
            event.properties = getComponentChildClickProperties(session.id, session.componentId).apply {
                put("type", "Session")
                put("name", session.name)
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackSessionStreamWatchingAsync(session: Session): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getEventStreamWatchingKey("session"), "Stream Watching")
            // Uses its own key helper but the same property shape as session views and clicks.
            event.properties = getComponentChildClickProperties(session.id, session.componentId).apply {
                put("type", "Session")
                put("name", session.name)
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackWebItemViewAsync(item: WebItem): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getEventViewKey("web_item"), "Web Item Viewed")
            event.properties = getComponentChildClickProperties(item.id, item.componentId).apply {
                put("type", "WebItem")
                // As with posts, name repeats the component_name entry, so a missing entry leaves
                // it null.
                put("name", get("component_name"))
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackWhatsUpClickAsync(whatsUpItem: WhatsUpItem): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getEventClickKey("whats_up"), "Whats Up Clicked")
            // The whole property map comes from getWhatsUpClickProperties; no type or name is
            // added here.
            event.properties = getWhatsUpClickProperties(whatsUpItem)
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackSessionWatchLiveClickAsync(session: Session): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(ActionKeyBuilder()
                    .addPart("event")
                    .addPart("session")
                    .addPart("watch_live")
                    .addPart("click")
                    .build(), "Live Stream Joined")
            event.properties = getComponentChildClickProperties(session.id, session.componentId).apply {
                put("type", "Session")
                put("name", session.name)
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackSessionWatchReplayClickAsync(session: Session): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(ActionKeyBuilder()
                    .addPart("event")
                    .addPart("session")
                    .addPart("watch_replay")
                    .addPart("click")
                    .build(), "Video Replay Watched")
            event.properties = getComponentChildClickProperties(session.id, session.componentId).apply {
                put("type", "Session")
                put("name", session.name)
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackSessionWatchOnDesktopClickAsync(session: Session): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(ActionKeyBuilder()
                    .addPart("event")
                    .addPart("session")
                    .addPart("watch_on_desktop")
                    .addPart("click")
                    .build(), "Watch on Desktop Clicked")
            event.properties = getComponentChildClickProperties(session.id, session.componentId).apply {
                put("type", "Session")
                put("name", session.name)
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackSocialAccountClickAsync(socialAccount: SocialAccount): Completable {
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getEventClickKey("social_account"), "Social Account Clicked")
            event.properties = getComponentChildClickProperties(socialAccount.id, socialAccount.componentId).apply {
                put("type", "SocialAccount")
                // typeId is sent in its string form, for example a typeId of 3 becomes "3".
                put("name", socialAccount.typeId.toString())
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun trackVideoRoomChatMessageAsync(id: Long, componentId: Long, videoRoomName: String): Completable {
        // The ids and room name come straight from the caller, so unlike the session chat event no
        // lookup happens here.
        return Single.create<SegmentEvent> { emitter ->
            val event = SegmentEvent(getChatMessageSendKey("video_room"), "Message Sent")
            event.properties = getComponentChildClickProperties(id, componentId).apply {
                put("type", "VideoRoom")
                put("name", videoRoomName)
            }
            emitter.onSuccess(event)
        }
                .flatMapCompletable { event ->
                    logAsync(event)
                }
    }

    override fun unIdentify(): Disposable {
        // reset runs when executeTask subscribes; fromCallable turns any exception it throws into
        // an error of the Completable.
        return executeTask(Completable.fromCallable {
            getAnalytics().reset()
        })
    }

    override fun identifyAnonymousUserAsync(): Completable {
        return getAnonymousTraits()
                .flatMapCompletable { traits ->

                    getAnalytics().identify(null, traits, null)

                    // Completion only means the identify call returned.
                    return@flatMapCompletable Completable.complete()
                }
    }
}
