package com.zalviren.carbon.provider.network.interactor.attendee;

/**
 * The attendee calls of the home screen. No screen present calls one yet.
 */
public interface AttendeeInteractor {
}
