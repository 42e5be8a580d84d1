/*
 * Declares the calls the landing screen makes on its presenter, each keyed by the event or
 * component id; results return through EventLandingView. The screen uses the three-argument
 * sendReview when the user answers at exit, and the four-argument form with true to resend a
 * review the review manager still holds.
 */
package com.zalviren.carbon.view.home.pages.events.landing;

import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;

import io.reactivex.disposables.CompositeDisposable;

public interface EventLandingPresenter extends BaseToolbarFragmentPresenter<EventLandingView> {

    void attachView(EventLandingView view, CompositeDisposable compositeDisposable);

    void detachView(boolean retainInstance);

    void setupEvent(long eventId);

    void checkBadgeUpdate(long eventId, boolean isFirst);

    void refreshEventCompletely(long eventId);

    void exitEvent(long eventId);

    void fetchListItem(long eventId, long componentId);

    void fetchLiveStream(long eventId, long componentId);

    void fetchWebItem(long componentId);

    void sendReview(long eventId, boolean response, String note);

    void sendReview(long eventId, boolean response, String note, boolean isResent);
}
