/*
 * Carries out meeting operations against a lazily supplied MeetingService and stores results
 * through MeetingHelper and Realm. Accepting a meeting refetches it with local set. Cancelling
 * deletes the stored meeting after posting an UpdateMeetingEvent carrying a copy of it. When
 * realTimeUpdate is true, the constructor subscribes to the current user's meeting node in the
 * realtime database. Change events there refetch either the whole list or one meeting by id, both
 * with local set to true. A signed-in user must therefore exist before this constructor runs with
 * realTimeUpdate set to true.
 */
package com.zalviren.carbon.provider.network.interactor.meeting;

import com.zalviren.carbon.model.entity.Meeting;
import com.zalviren.carbon.model.entity.User;
import com.zalviren.carbon.model.entity.realtime.RealTime;
import com.zalviren.carbon.model.event.UpdateMeetingEvent;
import com.zalviren.carbon.model.request.MeetingOfferRequest;
import com.zalviren.carbon.model.request.MeetingRespondRequest;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.provider.helper.MeetingHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.network.service.MeetingService;
import com.google.firebase.database.DatabaseReference;
import com.drarerex.frame.provider.widget.FrameCompletableObserver;
import com.drarerex.frame.provider.widget.OnAsyncGetter;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;

import java.util.List;

public class MeetingInteractorImpl implements MeetingInteractor {

    private final Single<MeetingService> meetingServiceSingle;

    public MeetingInteractorImpl(Single<MeetingService> meetingServiceSingle, RealTimeManager realTimeManager) {
        // This constructor turns realtime listening off, so realTimeManager is never read.
        this(meetingServiceSingle, realTimeManager, false);
    }

    public MeetingInteractorImpl(Single<MeetingService> meetingServiceSingle, RealTimeManager realTimeManager, boolean realTimeUpdate) {

        this.meetingServiceSingle = meetingServiceSingle;

        if (realTimeUpdate) {
            // Listeners are rooted at v4/user_dependent; initChangeListeners adds the user id and
            // the meeting child under that path.
            DatabaseReference baseDatabaseReference = realTimeManager.getDatabaseReference()
                    .child("v4")
                    .child("user_dependent");
            initChangeListeners(baseDatabaseReference);
        }
    }

    @Override
    public Completable proposeMeeting(long targetId, String conversationId, String title, long startTime, long duration, String meetingLocation, String meetingInformation) {
        // The request is built when the method is called, not when the returned Completable is
        // subscribed.
        MeetingOfferRequest meetingOfferRequest = new MeetingOfferRequest();
        meetingOfferRequest.setTargetId(targetId);
        meetingOfferRequest.setConversationId(conversationId);
        meetingOfferRequest.setName(title);
        meetingOfferRequest.setStartTime(startTime);
        meetingOfferRequest.setDuration(duration);
        meetingOfferRequest.setLocation(meetingLocation);
        // The meetingInformation argument fills the request's timezone field.
        meetingOfferRequest.setTimezone(meetingInformation);
        return meetingServiceSingle
                .flatMap(meetingService -> meetingService.offerMeeting(meetingOfferRequest).singleOrError())
                .ignoreElement();
    }

    @Override
    public Completable respondMeeting(long meetingId, boolean response) {
        MeetingRespondRequest meetingRespondRequest = new MeetingRespondRequest();
        meetingRespondRequest.setAccept(response);
        return meetingServiceSingle
                .flatMap(meetingService -> meetingService.respondMeeting(meetingId, meetingRespondRequest).singleOrError())
                .flatMapCompletable(objectCarbonObjectDocument -> {
                    // An acceptance reloads the meeting with local set, and a failed reload fails
                    // the whole Completable. A refusal completes as soon as the server replies.
                    if (response) {
                        return getMeeting(meetingId, true).ignoreElement();
                    }
                    return Completable.complete();
                });
    }

    @Override
    public Completable cancelMeeting(long meetingId) {
        return meetingServiceSingle
                .flatMap(meetingService -> meetingService.cancelMeeting(meetingId).singleOrError())
                .flatMapCompletable(objectCarbonObjectDocument -> RealmInteractorImpl.continueWithRealmTransaction(getCancelMeetingAsyncSetter(meetingId)));
    }

    @Override
    public Single<List<Meeting>> getUserMeetingList() {
        return getUserMeetingList(false);
    }

    /**
     * The local flag only changes how MeetingHelper loads the list. The public overload passes
     * false, while the realtime list getter passes true.
     */
    private Single<List<Meeting>> getUserMeetingList(boolean local) {
        return meetingServiceSingle
                .flatMap(meetingService -> meetingService.getUserMeetings().singleOrError())
                .flatMap(carbonArrayDocument -> Single.just(MeetingHelper.loadMeetingList(Meeting.fromJsonApi(carbonArrayDocument), local)));
    }

    @Override
    public Single<Meeting> getMeeting(long meetingId) {
        return getMeeting(meetingId, false);
    }


    @Override
    public Single<Meeting> getMeeting(long meetingId, boolean local) {
        return meetingServiceSingle
                .flatMap(meetingService -> meetingService.getMeeting(meetingId).singleOrError())
                .flatMap(carbonObjectDocument -> {

                    // A document that maps to null becomes an error that names the id, so
                    // MeetingHelper.loadMeeting never receives null.
                    Meeting meeting = Meeting.fromJsonApi(carbonObjectDocument.get());

                    if (meeting != null) {
                        return Single.just(meeting);
                    } else {
                        return Single.error(new NullPointerException("Could not fetch meeting by id: " + meetingId));
                    }
                })

                .flatMap(meeting -> Single.just(MeetingHelper.loadMeeting(meeting, local)));

    }

    /**
     * Synchronized on this interactor instance around the session lookup.
     */
    private synchronized User getUser() {
        return SessionManager.getCurrentUser();
    }

    private OnAsyncGetter<Completable, RealTime> getAllAsyncGetter() {
        // Refreshes every meeting on any list-level change; the RealTime argument is ignored.
        return new OnAsyncGetter<Completable, RealTime>() {

            @Override
            public Completable onGet(RealTime object) {
                return getUserMeetingList(true).ignoreElement();
            }
        };
    }

    private OnAsyncGetter<Completable, RealTime> getSingleAsyncGetter() {
        return new OnAsyncGetter<Completable, RealTime>() {
            @Override
            public Completable onGet(RealTime object) {
                // Uses the id carried by the change event to refetch just that meeting.
                return getMeeting(object.getId(), true).ignoreElement();
            }
        };
    }

    private OnAsyncSetter<Realm> getCancelMeetingAsyncSetter(long meetingId) {
        return new OnAsyncSetter<Realm>() {
            @Override
            public void onObjectResult(Realm object) {
                // The meeting is copied before deletion, so the posted event still holds data once
                // the stored object is gone. The event is skipped if the copy is null, but the
                // deletion still runs.
                final Meeting result = object.where(Meeting.class).equalTo("id", meetingId).findFirst();
                if (result != null) {
                    Meeting copy = RealmInteractorImpl.copyObjectProperties(object, result);
                    if (copy != null) {
                        BasePresenterImpl.getEventBusManager().post(new UpdateMeetingEvent(copy, true));
                    }
                    RealmInteractorImpl.deleteCascade(object, result);
                }
            }
        };
    }

    private void initChangeListeners(DatabaseReference baseDatabaseReference) {
        // With no current session user, the getId call below throws, and construction fails.
        User user = getUser();
        DatabaseReference meetingReference = baseDatabaseReference.child(String.valueOf(user.getId()))
                .child("meeting");

        RealTimeManager.setUserBoardToLocal(meetingReference, ChatHelper.getNowForChat() + 1L, user.getId());

        // Subscribes at once, so listener registration begins during construction. The two lookups
        // passed here handle whole-list changes and single-meeting changes.
        RealTimeManager.addItemChangeListenersCompletable(meetingReference,
                Meeting.class,
                RealTime.class,
                getAllAsyncGetter(),
                getSingleAsyncGetter(),
                user,
                false,
                false)
                .subscribe(new FrameCompletableObserver());
    }
}
