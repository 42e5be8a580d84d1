package com.zalviren.carbon.provider.network.interactor.attendeeholder;

import androidx.annotation.Nullable;

import com.zalviren.carbon.model.entity.Attendee;
import com.zalviren.carbon.model.entity.AttendeeHolder;

import io.reactivex.Completable;
import io.realm.Realm;

import java.util.List;

/**
 * Keeps, per holder (type 1: an event's attendee list, type 2: a component's session
 * participants), the ordered attendee list last loaded for it.
 */
public interface AttendeeHolderInteractor {

    @Nullable
    AttendeeHolder getAttendeeHolder(Realm realm, int type, long eventId, long componentId);

    Completable removeHolderAttendeesAsync(int type, long holderId);

    Completable removeHolderAttendeesAsync(int type, long holderId, long subHolderId);

    Completable insertHolderAttendeesAsync(int type, long holderId, List<Attendee> attendees, boolean replace);

    Completable insertHolderAttendeesAsync(int type, long holderId, long subHolderId, List<Attendee> attendees, boolean replace);

    void removeWholeComponentAttendeeHolders(Realm realm, long componentId);
}
