package com.zalviren.carbon.provider.manager.segment

import com.zalviren.carbon.model.entity.Event
import com.zalviren.carbon.model.entity.LiveStream
import com.zalviren.carbon.model.entity.Post
import com.zalviren.carbon.model.entity.Session
import com.zalviren.carbon.model.entity.User
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener
import com.drarerex.frame.provider.manager.telemetry.Telemetry
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

// Each tracker builds its SegmentEvent lazily and sends it through logAsync.
class SegmentManager : CarbonTelemetryListener, Telemetry<SegmentEvent> {

  /* Live Stream events */

  override fun trackLiveStreamClick(liveStream: LiveStream): Disposable =
    executeTask(trackLiveStreamClickAsync(liveStream))

  /**
   * Nothing is built or sent until the Completable is subscribed. The Disposable variant above
   * hands it to executeTask, which does the subscribing.
   */
  override fun trackLiveStreamClickAsync(liveStream: LiveStream): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventClickKey(SegmentKeys.ACTION_PART_LIVE_STREAM),
        SegmentKeys.ACTION_LIVE_STREAM_CLICK_TITLE
      )
      val properties = getComponentChildClickProperties(liveStream.id, liveStream.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_LIVE_STREAM
      // The name is copied from the component name in the map that
      // getComponentChildClickProperties returns. If that map has no component name, the name is
      // sent as null.
      properties[SegmentKeys.PROPERTY_NAME] = properties[SegmentKeys.PROPERTY_COMPONENT_NAME]
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  override fun trackLiveStreamView(liveStream: LiveStream): Disposable =
    executeTask(trackLiveStreamViewAsync(liveStream))

  override fun trackLiveStreamViewAsync(liveStream: LiveStream): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventViewKey(SegmentKeys.ACTION_PART_LIVE_STREAM),
        SegmentKeys.ACTION_LIVE_STREAM_VIEW_TITLE
      )
      val properties = getComponentChildClickProperties(liveStream.id, liveStream.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_LIVE_STREAM
      // The name is copied from the component name in the properties map, as in the click event.
      // It is null when the map has none.
      properties[SegmentKeys.PROPERTY_NAME] = properties[SegmentKeys.PROPERTY_COMPONENT_NAME]
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  override fun trackLiveStreamWatching(liveStream: LiveStream): Disposable =
    executeTask(trackLiveStreamWatchingAsync(liveStream))

  override fun trackLiveStreamWatchingAsync(liveStream: LiveStream): Completable =
    Single.create<SegmentEvent> { emitter ->
      val segmentEvent = SegmentEvent(
        getEventStreamWatchingKey(SegmentKeys.ACTION_PART_LIVE_STREAM),
        SegmentKeys.STREAM_WATCHING
      )
      val properties = getComponentChildClickProperties(liveStream.id, liveStream.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_LIVE_STREAM
      // Unlike the click and view events, this reads the component directly. It sends an empty
      // string rather than null when there is no component.
      properties[SegmentKeys.PROPERTY_NAME] = liveStream.getComponent()?.name ?: StaticFields.EMPTY_STR
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  /* Auth events */

  override fun trackLogin(providerType: String): Completable = Single
    .fromCallable {
      // The lookup runs at subscription time inside fromCallable, so a failure here becomes an
      // onError rather than a throw at the call site.
      getMyself()
    }
    .flatMapCompletable {
      // The user is identified first. andThen starts the login event only after identifyAsync
      // completes, so a failed identify means no login event is sent.
      identifyAsync(it)
    }.andThen(Single.create<SegmentEvent> { emitter ->
      val event = SegmentEvent(
        getUserActionKey(SegmentKeys.ACTION_PART_LOGIN),
        SegmentKeys.ACTION_LOGIN_TITLE
      )
      // The provider type is mapped through getSegmentLoginProviderType before it is sent. Login
      // carries only this one property.
      event.properties = mutableMapOf<String, Any?>(
        SegmentKeys.PROPERTY_LOGIN_PROVIDER to getSegmentLoginProviderType(providerType)
      )
      emitter.onSuccess(event)
    }).flatMapCompletable { logAsync(it) }

  /**
   * There is no Disposable wrapper here, so the caller must subscribe to the returned Completable
   * or nothing is sent.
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
      val properties = getComponentChildClickProperties(post.id, post.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_POST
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
      properties[SegmentKeys.PROPERTY_NAME] = properties[SegmentKeys.PROPERTY_COMPONENT_NAME]
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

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
      // The map's own name is used, not the component name from the properties map.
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
      // The list holds null for a null user or the user's own profile. In that case the chain
      // completes without sending anything.
      if (stepUser == null) {
        Completable.complete()
      } else {
        // The action key is built inline from the profile and view parts instead of going through
        // getEventViewKey.
        Single.create<SegmentEvent> { emitter ->
          val segmentEvent = SegmentEvent(
            ActionKeyBuilder()
              .addPart(SegmentKeys.ACTION_PART_PROFILE)
              .addPart(SegmentKeys.ACTION_PART_VIEW)
              .build(),
            SegmentKeys.ACTION_PROFILE_VIEW_TITLE
          )
          val properties = getInsideEventProperties()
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
      val properties = getEventProperties(event)
      properties[SegmentKeys.PROPERTY_NOTIFICATION_TITLE] = title
      properties[SegmentKeys.PROPERTY_NOTIFICATION_BODY] = body
      // Title, body and type are nullable and are stored as null when absent.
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
      // RxJava 2 does not allow a null value to be emitted, so a possibly-null attendee is wrapped
      // in a list. With no event id the lookup is skipped and the list holds null.
      listOf(
        if (eventId != null) AttendeeHelper.getEventAttendee(eventId, getMyself().id) else null
      )
    }
    .flatMapCompletable { attendees ->
      val attendee = attendees.firstOrNull()
      // Nothing is sent when there is no event id or no attendee record for the current user in
      // that event.
      if (attendee == null) {
        Completable.complete()
      } else {
        Single.create<SegmentEvent> { emitter ->
          val component = if (componentId != null) ComponentHelper.getComponent(componentId) else null
          val segmentEvent = SegmentEvent(
            getQrActionKey(SegmentKeys.ACTION_PART_SHARE),
            SegmentKeys.ACTION_QR_SHARE_TITLE
          )
          // Event properties come from the attendee's event, not from eventId directly.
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
      val segmentEvent = SegmentEvent(
        getChatMessageSendKey(SegmentKeys.ACTION_PART_SESSION),
        SegmentKeys.ACTION_SESSION_CHAT_MESSAGE_TITLE
      )
      // The session may not be found. Its id, component id and name are then passed as null, and
      // the event is still sent.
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
      val properties = getComponentChildClickProperties(session.id, session.componentId)
      properties[SegmentKeys.PROPERTY_TYPE] = SegmentKeys.TYPE_SESSION
      properties[SegmentKeys.PROPERTY_NAME] = session.name
      segmentEvent.properties = properties
      emitter.onSuccess(segmentEvent)
    }.flatMapCompletable { logAsync(it) }

  override fun trackSessionWatchLiveClick(session: Session): Disposable =
    executeTask(trackSessionWatchLiveClickAsync(session))

}
