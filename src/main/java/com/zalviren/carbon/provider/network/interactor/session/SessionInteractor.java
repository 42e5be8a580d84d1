/*
 * Declares the asynchronous session operations for one session, addressed by event, component and
 * session ids: paging its attendees, sending a desktop meeting link, and updating join status,
 * note, rating and reminder, each returned as an RxJava Single or Completable.
 */
package com.zalviren.carbon.provider.network.interactor.session;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.RatingDetailItem;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.jsonapi.PaginationHolder;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

public interface SessionInteractor {

    /**
     * The implementation treats the String as a next-page URL suffix, and loadFromServer decides
     * whether stored holder attendees are cleared first.
     */
    Single<PaginationHolder<List<Attendee>>> getAttendeeListPage(boolean loadFromServer, String query, long eventId, long componentId, long sessionId);

    Completable sendWatchOnDesktopLink(long eventId, long componentId, long sessionId, String deskTopMeetingLink);

    /**
     * A null reminderOption leaves the reminder time unset.
     */
    Single<Session> updateJoinStatusJsonApi(long eventId, long componentId, long sessionId, boolean inMyAgenda, @Nullable Integer reminderOption);

    Single<Session> updateNote(long eventId, long componentId, long sessionId, String notes);

    Single<Session> updateRate(long eventId, long componentId, long sessionId, RatingDetailItem ratingDetailItem);

    Single<Session> updateReminder(long eventId, long componentId, long sessionId, int reminderOption);
}
