/*
 * Declares the meeting operations. Proposing, answering and cancelling report only completion,
 * while the lookups return one meeting or a list. The local flag is passed through when a fetched
 * meeting is loaded.
 */
package com.zalviren.carbon.provider.network.interactor.meeting;

import com.zalviren.carbon.model.entity.Meeting;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.List;

public interface MeetingInteractor {

    Completable proposeMeeting(long targetId, String conversationId, String title, long startTime, long duration, String meetingLocation, String meetingInformation);

    Completable respondMeeting(long meetingId, boolean accept);

    Completable cancelMeeting(long meetingId);

    Single<List<Meeting>> getUserMeetingList();

    Single<Meeting> getMeeting(long meetingId);

    Single<Meeting> getMeeting(long meetingId, boolean local);
}
