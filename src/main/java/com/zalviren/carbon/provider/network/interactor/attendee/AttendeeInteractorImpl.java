/*
 * Stores the Single that supplies the AttendeeService; the interface it implements declares no
 * methods.
 */
package com.zalviren.carbon.provider.network.interactor.attendee;

import com.zalviren.carbon.provider.network.service.AttendeeService;

import io.reactivex.Single;

public class AttendeeInteractorImpl implements AttendeeInteractor {

    private final Single<AttendeeService> attendeeServiceSingle;

    public AttendeeInteractorImpl(Single<AttendeeService> attendeeServiceSingle) {
        this.attendeeServiceSingle = attendeeServiceSingle;
    }
}
