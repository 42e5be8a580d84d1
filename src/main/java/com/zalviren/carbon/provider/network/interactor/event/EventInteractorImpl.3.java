package com.zalviren.carbon.provider.network.interactor.event;
import com.zalviren.carbon.model.entity.Announcement;
import com.zalviren.carbon.model.entity.Comment;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.ComponentNotify;
import com.zalviren.carbon.model.entity.CustomTab;
import com.zalviren.carbon.model.entity.Description;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.LiveStream;
import com.zalviren.carbon.model.entity.Map;
import com.zalviren.carbon.model.entity.Post;
import com.zalviren.carbon.model.entity.Region;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SocialAccount;
import com.zalviren.carbon.model.entity.Track;
import com.zalviren.carbon.model.entity.WebItem;
import com.zalviren.carbon.model.entity.realtime.BadgeIdsRealtime;
import com.zalviren.carbon.model.entity.realtime.CommentCreatedAtRealtime;
import com.zalviren.carbon.model.entity.realtime.CreatedAtRealtime;
import com.zalviren.carbon.model.entity.realtime.PostComment;
import com.zalviren.carbon.model.entity.realtime.PostLike;
import com.zalviren.carbon.model.entity.realtime.RealTime;
import com.zalviren.carbon.model.entity.realtime.SessionDetailRealtime;
import com.zalviren.carbon.model.entity.realtime.SessionJoin;
import com.zalviren.carbon.model.entity.realtime.SessionRating;
import com.zalviren.carbon.model.event.CommentTimestampEvent;
import com.zalviren.carbon.model.event.PostTimestampEvent;
import com.zalviren.carbon.model.event.UpdateComponentEvent;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.google.firebase.database.DatabaseReference;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.drarerex.frame.provider.widget.OnAsyncSetter;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class EventInteractorImpl implements EventInteractor {

    // Registers the realtime change listeners of every event dependent node and collects their results.
    private synchronized List<Single<Boolean>> initChangeListenerList(long eventId, boolean enable) {
        ArrayList<Single<Boolean>> list = new ArrayList<>();
        DatabaseReference eventReference = getDatabaseReferenceEventDependentEventId(eventId);
        // This gives two roots. The post, comment, post_comment, post_like, session, session_join
        // and item nodes hang under the "v4" root. Every other node, including session_rating and
        // session_detail, hangs under the plain root. Moving a node to the other root changes
        // which path gets listened to.
        DatabaseReference eventReferenceV4 = getDatabaseReferenceEventDependentEventId(eventId, "v4");
        addSingleList(list, eventId, Announcement.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("announcement"),
                Announcement.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                // The cast is what makes this call reach the typed overload below. Without it,
                // onGet(Object) would call itself until the stack overflows. If a payload of
                // another type arrives, it fails here with a ClassCastException.
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getAnnouncements(time.getEventId(), time.getComponentId()).r();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getAnnouncement(time.getEventId(), time.getComponentId(), time.getId())
                        .r();
            }
        }, getUser(), enable));
        addSingleList(list, eventId, Post.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("post"),
                Post.class, CreatedAtRealtime.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((CreatedAtRealtime) o);
            }

            public Completable onGet(CreatedAtRealtime realtime) {
                // The component's local members are removed before its post list is fetched again,
                // so posts deleted remotely do not survive locally. andThen makes the fetch wait
                // until the removal completes. If the fetch then fails, the removed rows are not
                // restored.
                return EventInteractorImpl.this.removeComponentWithItsMembers(realtime.getComponentId())
                        .andThen(EventInteractorImpl.this.getPostList("", realtime.getEventId(), realtime.getComponentId()))
                        .r();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((CreatedAtRealtime) o);
            }

            public Completable onGet(CreatedAtRealtime realtime) {
                // Only a bus event is posted here, with nothing written to Realm, and it completes
                // right away. Listeners of PostTimestampEvent have to load whatever data they need
                // themselves.
                return Completable.create(emitter -> {
                    EventInteractorImpl.postBusEvent(new PostTimestampEvent(realtime));
                    emitter.onComplete();
                });
            }
        }, getUser(), enable));
        addSingleList(list, eventId, Comment.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("comment"),
                Comment.class, CommentCreatedAtRealtime.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((CommentCreatedAtRealtime) o);
            }

            public Completable onGet(CommentCreatedAtRealtime realtime) {
                return Completable.create(emitter -> {
                    EventInteractorImpl.postBusEvent(new CommentTimestampEvent(realtime));
                    emitter.onComplete();
                });
            }
        }, getUser(), enable));
        addSingleList(list, eventId, PostComment.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("post_comment"),
                Post.class, PostComment.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((PostComment) o);
            }

            public Completable onGet(PostComment input) {
                return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
                    @Override
                    public void onObjectResult(Realm realm) {
                        // If the post is not stored locally, the new count is dropped and no post
                        // is created. Only the comment count is changed. Every other field is
                        // written back as it was read.
                        Post post = RealmInteractorImpl.getAndCopyFromRealmById(realm, Post.class,
                                input.getId());
                        if (post != null) {
                            post.setCommentCount(input.getCommentCount());
                            RealmInteractorImpl.copyToRealmOrUpdateSync(post);
                        }
                    }
                });
            }
        }, getUser(), enable));
        addSingleList(list, eventId, PostLike.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("post_like"),
                Post.class, PostLike.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((PostLike) o);
            }

            public Completable onGet(PostLike input) {
                return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
                    @Override
                    public void onObjectResult(Realm realm) {
                        // Same pattern as the comment count: a missing post is skipped, and only
                        // the like count is replaced before the write-back.
                        Post post = RealmInteractorImpl.getAndCopyFromRealmById(realm, Post.class,
                                input.getId());
                        if (post != null) {
                            post.setLikeCount(input.getLikeCount());
                            RealmInteractorImpl.copyToRealmOrUpdateSync(post);
                        }
                    }
                });
            }
        }, getUser(), enable));
        addSingleList(list, eventId, Session.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("session"),
                Session.class, BadgeIdsRealtime.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((BadgeIdsRealtime) o);
            }

            public Completable onGet(BadgeIdsRealtime realtime) {
                // The second argument is 2 for the session node and 6 for the item node. Keep each
                // value paired with its node.
                return EventInteractorImpl.this.handleBadgeIdsRealtimeTask(realtime, 2);
            }
        }, getUser(), enable));
        addSingleList(list, eventId, SessionJoin.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("session_join"),
                Session.class, SessionJoin.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((SessionJoin) o);
            }

            public Completable onGet(SessionJoin sessionJoin) {
                return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
                    @Override
                    public void onObjectResult(Realm realm) {
                        // Only attendeeCount is updated. A session that is not stored locally is
                        // ignored.
                        Session session = RealmInteractorImpl.getAndCopyFromRealmById(realm, Session.class,
                                sessionJoin.getId());
                        if (session != null) {
                            session.setAttendeeCount(sessionJoin.getAttendeeCount());
                            RealmInteractorImpl.copyToRealmOrUpdateSync(session);
                        }
                    }
                });
            }
        }, getUser(), enable));
        addSingleList(list, eventId, SessionRating.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("session_rating"),
                Session.class, SessionRating.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((SessionRating) o);
            }

            public Completable onGet(SessionRating input) {
                return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
                    @Override
                    public void onObjectResult(Realm realm) {
                        Session session = RealmInteractorImpl.getAndCopyFromRealmById(realm, Session.class,
                                input.getId());
                        if (session != null) {
                            // Average rating and rating count are set together in one write-back,
                            // so the two stay consistent with each other.
                            session.setAverageRating(input.getAverageRating());
                            session.setRatingCount(input.getRatingCount());
                            RealmInteractorImpl.copyToRealmOrUpdateSync(session);
                        }
                    }
                });
            }
        }, getUser(), enable));
        addSingleList(list, eventId, SessionDetailRealtime.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("session_detail"),
                Session.class, SessionDetailRealtime.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((SessionDetailRealtime) o);
            }

            public Completable onGet(SessionDetailRealtime input) {
                return RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
                    @Override
                    public void onObjectResult(Realm realm) {
                        Session session = RealmInteractorImpl.getAndCopyFromRealmById(realm, Session.class,
                                input.getId());
                        if (session != null) {
                            // These three flags are copied as received, with no check on the other
                            // fields.
                            session.setChatEnabled(input.isChatEnabled());
                            session.setPollingEnabled(input.isPollingEnabled());
                            session.setQaEnabled(input.isQaEnabled());
                            boolean customTabEnabled = input.isCustomTabEnabled();
                            List<CustomTab> customTabData = input.getCustomTabData();
                            // Custom tabs are only kept when enabled and actually present
                            if (customTabEnabled && ListUtils.isNotEmptyCollection(customTabData)) {
                                session.setCustomTabEnabled(true);
                                session.setCustomTabs(customTabData);
                            } else {
                                // Tabs are cleared whenever they are disabled or empty. This keeps
                                // tabs from an earlier snapshot from lingering. For example,
                                // enabled=true with an empty list is stored as disabled with null
                                // tabs.
                                session.setCustomTabEnabled(false);
                                session.setCustomTabs(null);
                            }
                            RealmInteractorImpl.copyToRealmOrUpdateSync(session);
                        }
                    }
                });
            }
        }, getUser(), enable));
        addSingleList(list, eventId, Component.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("component"),
                Component.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                // A list-level change refetches every component of the event. Only components with
                // type id 13 that carry an Event get the extra fetch. Type 13 components with a
                // null event are skipped.
                return EventInteractorImpl.this.getComponents(time.getEventId()).flatMapCompletable(components -> {
                    List<Single<Component>> fetchingList = new ArrayList<>();
                    for (Component component : components) {
                        if (13 == component.getTypeId()) {
                            Event event = component.getEvent();
                            if (event != null) {
                                fetchingList.add(EventInteractorImpl.this.executeFetchingComponent(event, component));
                            }
                        }
                    }
                    // When no component qualifies, this completes right away without building the
                    // combined Single.
                    if (ListUtils.isNotEmptyCollection(fetchingList)) {
                        return Single.d(fetchingList).u().r();
                    }
                    return Completable.complete();
                });
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getComponent(time.getEventId(), time.getId())
                        .flatMap(component -> {
                            // Same rule as the list handler, applied to a single changed
                            // component. Any other component is passed on unchanged.
                            if (13 == component.getTypeId()) {
                                Event event = component.getEvent();
                                if (event != null) {
                                    return EventInteractorImpl.this.executeFetchingComponent(event, component);
                                }
                            }
                            return Single.just(component);
                        }).r();
            }
        }, getUser(), enable));
        addSingleList(list, eventId, ComponentNotify.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("notify_user")
                .child("component"), ComponentNotify.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                // A list-level change only refreshes the components and posts no bus event.
                return EventInteractorImpl.this.getComponents(time.getEventId()).r();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                // The component is fetched on every change. UpdateComponentEvent is posted only
                // when the change carries isNotifyUser.
                return EventInteractorImpl.this.getComponent(time.getEventId(), time.getId()).flatMapCompletable(component -> {
                    if (time.isNotifyUser()) {
                        EventInteractorImpl.postBusEvent(new UpdateComponentEvent(component, false, true));
                    }
                    return Completable.complete();
                });
            }
        }, getUser(), enable));
        addSingleList(list, eventId, Item.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReferenceV4.child("item"),
                Item.class, BadgeIdsRealtime.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((BadgeIdsRealtime) o);
            }

            public Completable onGet(BadgeIdsRealtime realtime) {
                return EventInteractorImpl.this.handleBadgeIdsRealtimeTask(realtime, 6);
            }
        }, getUser(), enable));
        addSingleList(list, eventId, Track.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("track"),
                Track.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return Completable.complete();
            }
        }, getUser(), enable));
        addSingleList(list, eventId, Region.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("region"),
                Region.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getRegions(time.getEventId(), time.getComponentId()).r();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getRegion(time.getEventId(), time.getComponentId(), time.getId()).r();
            }
        }, getUser(), enable));
        addSingleList(list, eventId, Description.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("description"),
                Description.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                // The overview is loaded from the event detail that was just fetched. A failed
                // detail fetch skips the overview.
                return EventInteractorImpl.this.getEventDetail(time.getEventId())
                        .flatMap(EventInteractorImpl.this::getEventOverview).r();
            }
        }, getUser(), enable));
        addSingleList(list, eventId, SocialAccount.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("social_account"),
                SocialAccount.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getSocialAccounts(time.getEventId(), time.getComponentId()).r();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getSocialAccount(time.getEventId(), time.getComponentId(), time.getId())
                        .r();
            }
        }, getUser(), enable));
        addSingleList(list, eventId, WebItem.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("web_item"),
                WebItem.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getWebItem(time.getEventId(), time.getComponentId()).r();
            }
        }, getUser(), enable));
        addSingleList(list, eventId, LiveStream.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("live_stream"),
                LiveStream.class, null, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getLiveStream(time.getEventId(), time.getComponentId()).r();
            }
        }, getUser(), enable));
        addSingleList(list, eventId, Map.class,
                RealTimeManager.addItemChangeListenersCompletable(eventReference.child("map"),
                Map.class, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getMaps(time.getEventId(), time.getComponentId()).r();
            }
        }, new OnAsyncGetter() {
            @Override
            public Object onGet(Object o) {
                return onGet((RealTime) o);
            }

            public Completable onGet(RealTime time) {
                return EventInteractorImpl.this.getMap(time.getEventId(), time.getComponentId(), time.getId()).r();
            }
        }, getUser(), enable));
        // The list holds one entry per node, in the order the nodes were registered above.
        return list;
    }
}
