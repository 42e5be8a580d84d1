/*
 * Runs session requests against a SessionService obtained from a Single and folds each response
 * into the Session stored in Realm. Request bodies are built inside fromCallable, so nothing is
 * built or sent until the returned Single is subscribed. Join, note, rate and reminder responses
 * become a SessionExchange, which handleSessionExchange attaches to the stored session. That step
 * fails when no session with the id is stored locally. Join and reminder then pass the exchange to
 * SessionHelper for reminder handling. Attendee paging writes each fetched page into attendee
 * holder storage before returning it with the response's meta and links.
 */
package com.zalviren.carbon.provider.network.interactor.session;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.ConflictedSession;
import com.zalviren.carbon.model.entity.ConflictedSessionHolder;
import com.zalviren.carbon.model.entity.RatingDetailItem;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SessionExchange;
import com.zalviren.carbon.model.entity.jsonapi.AttendeeJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;
import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeJoinJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionExchangeRateJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.SessionJoinJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.base.BaseRateJsonApi;
import com.zalviren.carbon.model.entity.jsonapi.base.ErrorMetaJsonApi;
import com.zalviren.carbon.model.request.BaseNoteRequest;
import com.zalviren.carbon.model.request.BaseRateRequest;
import com.zalviren.carbon.model.request.BaseReminderRequest;
import com.zalviren.carbon.model.request.JoinSessionRequest;
import com.zalviren.carbon.model.request.WatchOnDesktopReq;
import com.zalviren.carbon.model.response.CarbonArrayDocument;
import com.zalviren.carbon.provider.enums.ReminderOption;
import com.zalviren.carbon.provider.helper.AttendeeHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.attendeeholder.AttendeeHolderInteractor;
import com.zalviren.carbon.provider.network.service.SessionService;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.utils.exception.OnPurposeException;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.realm.Realm;

import java.util.List;

public class SessionInteractorImpl implements SessionInteractor {

    /**
     * Every request flatMaps this Single, so a service call is made only after it emits a service.
     */
    private final Single<SessionService> sessionServiceSingle;
    private final AttendeeHolderInteractor attendeeHolderInteractor;

    public SessionInteractorImpl(Single<SessionService> sessionServiceSingle, AttendeeHolderInteractor attendeeHolderInteractor) {
        this.sessionServiceSingle = sessionServiceSingle;
        this.attendeeHolderInteractor = attendeeHolderInteractor;
    }

    /**
     * Builds the v4 attendees path from the three ids and appends nextPageUrl verbatim. For
     * example, ids 1, 2, 3 and suffix "?page=2" give
     * "v4/events/1/components/2/sessions/3/attendees?page=2". singleOrError fails if the service
     * stream does not emit exactly one item.
     */
    private Single<CarbonArrayDocument<AttendeeJsonApi>> getSessionParticipantListPage(String nextPageUrl, long eventId, final long componentId, final long sessionId) {
        return sessionServiceSingle.flatMap(service -> {
            // When isNotEmpty is false for nextPageUrl, only the base path is used, which requests
            // the first page.
            final String apiUrl = String.format("v4/events/%1$s/components/%2$s/sessions/%3$s/attendees", eventId, componentId, sessionId) + (!TextUtilsFrame.isNotEmpty(nextPageUrl) ? "" : nextPageUrl);
            return service.getSessionParticipantList(apiUrl).singleOrError();
        });
    }

    // SINGLE SESSION

    private Single<Session> handleSessionExchange(long sessionId, SessionExchange sessionExchange) {
        // Emits a detached copy of the stored session rather than a live Realm object, so the
        // caller can modify it off the Realm thread and persist it later.
        return Single.create(emitter -> {
            // try-with-resources closes the Realm before the error below is emitted.
            try (Realm realm = Realm.getDefaultInstance()) {
                Session session = RealmInteractorImpl.getAndCopyFromRealmById(realm, Session.class, sessionId);
                if (session != null) {
                    // A null exchange skips the write, and the unchanged session is still emitted.
                    if (sessionExchange != null) {
                        session.setSessionExchange(sessionExchange);
                        // Writes synchronously, so the exchange is stored before any downstream
                        // step runs.
                        RealmInteractorImpl.copyToRealmOrUpdateSync(session);
                    }
                    emitter.onSuccess(session);
                    // Returning here keeps the success path from also reaching onError.
                    return;
                }
            }
            // Reached only when no session with this id is stored.
            emitter.onError(new NullPointerException("session is null with id: " + sessionId));
        });
    }

    // ATTENDEE

    @Override
    public Single<PaginationHolder<List<Attendee>>> getAttendeeListPage(boolean loadFromServer, String nextPageUrl, long eventId, long componentId, long sessionId) {
        // Order matters here. The page is parsed, passed through
        // AttendeeHelper.updateAttendeeListFromRealm, and then, only when loadFromServer is true,
        // the holder's existing attendees for this component and session are removed. The new
        // attendees are inserted only after that removal completes. Without loadFromServer the
        // page is inserted alongside what is already held. The same attendee list is emitted
        // inside a PaginationHolder with the response's meta and link data.
        return getSessionParticipantListPage(nextPageUrl, eventId, componentId, sessionId)
                .flatMap(response -> Single.just(Attendee.fromJsonApi(response)) // raw attendees from server
                        .flatMap(attendees -> Single.just(AttendeeHelper.updateAttendeeListFromRealm(attendees)))
                        .flatMap(attendees -> loadFromServer
                                ? attendeeHolderInteractor.removeHolderAttendeesAsync(2, componentId, sessionId).andThen(Single.just(attendees))
                                : Single.just(attendees)) // delete current holder's attendee
                        .flatMap(attendees -> attendeeHolderInteractor.insertHolderAttendeesAsync(2, componentId, sessionId, attendees, false).andThen(Single.just(attendees))) // insert new holder's attendee
                        .flatMap(attendees -> Single.just(new PaginationHolder<>(attendees, response.getMetaJsonApi(), response.getLinkJsonApi()))));
    }

    // CONNECT

    @Override
    public Completable sendWatchOnDesktopLink(long eventId, long componentId, long sessionId, String deskTopMeetingLink) {
        // The request carries the link and the device's default time zone id. The response body is
        // dropped, and only success or failure reaches the caller.
        return Single.fromCallable(() -> new WatchOnDesktopReq(deskTopMeetingLink, DateHelper.getDefaultTimeZoneId()))
                .flatMap(watchOnDesktopReq -> sessionServiceSingle.flatMap(service -> service.sendWatchOnDesktopLinkJsonApi(eventId, componentId, sessionId, watchOnDesktopReq).singleOrError()))
                .ignoreElement();
    }

    // JOIN

    @Override
    public Single<Session> updateJoinStatusJsonApi(long eventId, long componentId, long sessionId, boolean inMyAgenda, @Nullable Integer reminderOption) {
        return Single.fromCallable(() -> {
            JoinSessionRequest body = new JoinSessionRequest();
            body.setJoined(inMyAgenda);
            // A reminder time is set only when joining with a non-null option; leaving or a null
            // option sends no reminder time.
            if (inMyAgenda && reminderOption != null) {
                if (reminderOption != ReminderOption.NO_REMINDER.getValue()) { // NO_REMINDER is sent as is, other options are scaled by 60
                    // Other options are multiplied by 60, so an option of 15 is sent as 900.
                    body.setReminderTime(reminderOption * 60);
                } else {
                    body.setReminderTime(reminderOption);
                }
            }
            return body;
        }).flatMap(body -> sessionServiceSingle.flatMap(service -> service.updateJoinStatusJsonApi(eventId, componentId, sessionId, body).singleOrError()))
                .flatMap(response -> {
                    // The exchange is attached to the stored session before the error check, so
                    // even a rejected join updates the local exchange.
                    SessionExchangeJoinJsonApi joinInfo = response.get();
                    SessionExchange sessionExchange = SessionExchange.fromJsonApi(joinInfo);
                    return handleSessionExchange(sessionId, sessionExchange)
                            .flatMap(session -> {
                                // Error meta in the response turns the result into an
                                // OnPurposeException, which carries the response's code, title and
                                // message.
                                ErrorMetaJsonApi errorObjectJsonApi = response.getFirstErrorMetaJsonApi();
                                if (errorObjectJsonApi != null) {
                                    Object errorData = session;
                                    // Only this return code replaces the attached session with the
                                    // conflicting sessions parsed from the error's array data.
                                    if ("v4/sessions#join#session_conflict".equals(response.getRetCode())) {
                                        errorData = new ConflictedSessionHolder(ConflictedSession.fromJsonApi(errorObjectJsonApi.getArrayDocumentData()));
                                    }
                                    // Erroring here also skips the reminder handling that follows.
                                    return Single.error(new OnPurposeException(response.getRetCode(), response.getRetTitle(), response.getRetMessage(), errorData));
                                } else {
                                    // On success the attendee count from the response is copied
                                    // and persisted before the session is emitted.
                                    SessionJoinJsonApi session1 = joinInfo.getSessionJoinJsonApi();
                                    if (session1 != null) {
                                        session.setAttendeeCount(session1.getAttendeeCount());
                                        return RealmInteractorImpl.copyToRealmOrUpdateAsync(session);
                                    } else {
                                        // Without join details the session is emitted as
                                        // handleSessionExchange stored it.
                                        return Single.just(session);
                                    }
                                }
                            })
                            .flatMap(session -> SessionHelper.handleSessionReminder(session, sessionExchange).toSingleDefault(session));
                });
    }

    // NOTE

    @Override
    public Single<Session> updateNote(long eventId, long componentId, long sessionId, String notes) {
        // Sends the notes, then attaches the returned exchange to the stored session; no counts
        // are updated here.
        return Single.fromCallable(() -> new BaseNoteRequest(notes))
                .flatMap(body -> sessionServiceSingle.flatMap(service -> service.updateNoteJsonApi(eventId, componentId, sessionId, body).singleOrError()))
                .flatMap(response -> handleSessionExchange(sessionId, SessionExchange.fromJsonApi(response.get())));
    }

    // RATE

    @Override
    public Single<Session> updateRate(long eventId, long componentId, long sessionId, RatingDetailItem ratingDetailItem) {
        return Single.fromCallable(() -> {
            BaseRateRequest body = new BaseRateRequest();
            // The int cast drops any fractional part, so a rating of 4.5 would be sent as 4.
            body.setRating((int) ratingDetailItem.getUserRating());
            body.setRatingAnonymous(ratingDetailItem.isRateAnonymously());
            // The review text is sent only when reviews are enabled, otherwise null.
            body.setReview(ratingDetailItem.isReviewEnabled() ? ratingDetailItem.getUserReview() : null);
            return body;
        }).flatMap(body -> sessionServiceSingle.flatMap(service -> service.updateRatingJsonApi(eventId, componentId, sessionId, body).singleOrError()))
                .flatMap(response -> {
                    // Rate details are read once and reused after handleSessionExchange for the
                    // count updates.
                    SessionExchangeRateJsonApi rateInfo = response.get();
                    return handleSessionExchange(sessionId, SessionExchange.fromJsonApi(rateInfo))
                            .flatMap(session -> {
                                BaseRateJsonApi session1 = rateInfo.getSessionRateJsonApi();
                                // When rate details are present, the average and count are copied
                                // and persisted asynchronously before the session is emitted.
                                if (session1 != null) {
                                    session.setAverageRating(session1.getAverageRating());
                                    session.setRatingCount(session1.getRatingCount());
                                    return RealmInteractorImpl.copyToRealmOrUpdateAsync(session);
                                } else {
                                    return Single.just(session);
                                }
                            });
                });
    }

    // REMINDER

    @Override
    public Single<Session> updateReminder(long eventId, long componentId, long sessionId, int reminderOption) {
        // Uses the same scaling as a join, so 30 is sent as 1800 while NO_REMINDER's value passes
        // through unchanged.
        return Single.fromCallable(() -> new BaseReminderRequest(reminderOption != ReminderOption.NO_REMINDER.getValue() ? reminderOption * 60 : reminderOption)) // NO_REMINDER is sent as is, other options are scaled by 60
                .flatMap(body -> sessionServiceSingle.flatMap(service -> service.updateReminderJsonApi(eventId, componentId, sessionId, body).singleOrError()))
                .flatMap(response -> {
                    SessionExchange sessionExchange = SessionExchange.fromJsonApi(response.get());
                    // Reminder handling runs only after the exchange is stored, and the session is
                    // emitted once SessionHelper's Completable finishes.
                    return handleSessionExchange(sessionId, sessionExchange)
                            .flatMap(session -> SessionHelper.handleSessionReminder(session, sessionExchange).toSingleDefault(session));
                });
    }

}
