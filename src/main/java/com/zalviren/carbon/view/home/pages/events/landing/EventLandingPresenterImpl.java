/*
 * Drives the event landing screen. It reads the event from a Realm instance that attachView opens
 * and detachView closes, listens for changes to that event, and hands detached copies to the view
 * after a 750 ms delay so a burst of changes becomes one render. A badge check starts after a
 * one-second delay and is followed by a hard-refresh check; both outcomes then re-attach the
 * change listener and subscribe to the event, and the isCheckOnGoing flag stops a second check
 * from starting in between. A full refresh loads the event, or removes and reloads it, on an IO
 * thread while a progress popup shows; isManualEventRefreshOnGoing decides which content state the
 * view gets. Other entry points open a component's list item, live stream or web item, send app
 * reviews and leave the event.
 */
package com.zalviren.carbon.view.home.pages.events.landing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventProgress;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.LiveStream;
import com.zalviren.carbon.model.entity.WebItem;
import com.zalviren.carbon.model.event.BadgeUpdateProgressEvent;
import com.zalviren.carbon.model.event.EventLoadingEvent;
import com.zalviren.carbon.model.event.OpenComponentDetailEvent;
import com.zalviren.carbon.model.event.OpenEventsHomeInHomeActivityEvent;
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.google.common.eventbus.Subscribe;
import com.drarerex.frame.provider.helper.BreadcrumbHelper;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.manager.FrameReviewManager;
import com.drarerex.frame.provider.manager.OpenUriProvider;
import com.drarerex.frame.provider.utils.DateHelper;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.utils.NetworkUtil;
import com.drarerex.frame.provider.widget.FrameCompletableObserver;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmObjectChangeListener;

import java.util.concurrent.TimeUnit;

public class EventLandingPresenterImpl extends BaseToolbarFragmentPresenterImpl<EventLandingView> implements EventLandingPresenter {
    /**
     * Milliseconds that checkBadgeUpdate waits on the main thread before it starts the badge
     * check.
     */
    protected static final int DELAY = 1000;
    private final EventInteractor eventInteractor;
    private final CarbonReviewManager reviewManager;
    private final OpenUriProvider openUriProvider;
    private final CarbonTelemetryListener telemetry;

    /**
     * Opened in attachView and closed in detachView. Every query and copy in this class goes
     * through it, so these methods work only between those two calls.
     */
    private Realm realm;
    /**
     * The managed Realm object that carries the change listener, not a detached copy. fetchEvent
     * replaces it and so does the listener.
     */
    private Event event;

    /**
     * Each change stores the managed object and schedules a view update with a detached copy, so
     * the view never holds live Realm data.
     */
    private final RealmObjectChangeListener<Event> eventRealmObjectChangeListener = new RealmObjectChangeListener<Event>() {
        @Override
        public void onChange(@NonNull Event element, @Nullable ObjectChangeSet changeSet) {
            event = element;
            executeEventUpdate(RealmInteractorImpl.copyObjectProperties(realm, element));
        }
    };

    /**
     * Guards the badge and hard-refresh sequence. It is set when checkBadgeUpdate starts and
     * cleared in doAfterHardRefresh or when either stream is disposed.
     */
    private boolean isCheckOnGoing;
    /**
     * True from the refresh observer's onStart until it ends. While true,
     * checkAndMakeLandingOnContent shows the landing-specific content state.
     */
    private boolean isManualEventRefreshOnGoing;

    /**
     * Holds only the pending delayed view update and is cleared before each new one. detachView
     * sets it to null, and after that the add and clear helpers do nothing.
     */
    private CompositeDisposable updateDisposable = new CompositeDisposable();

    public EventLandingPresenterImpl(EventInteractor eventInteractor, CarbonReviewManager reviewManager, OpenUriProvider openUriProvider, CarbonTelemetryListener telemetry) {
        this.eventInteractor = eventInteractor;
        this.reviewManager = reviewManager;
        this.openUriProvider = openUriProvider;
        this.telemetry = telemetry;
    }

    /**
     * Re-reads the event and swaps any listeners on it for this presenter's single listener, so
     * repeated calls never stack listeners. An exception is logged and not rethrown; if fetchEvent
     * itself throws, the old event is kept.
     */
    private void addEventChangeListener(long eventId) {
        try {
            event = fetchEvent(eventId);
            if (event != null) {
                RealmInteractorImpl.removeAllChangeListeners(event);
                RealmInteractorImpl.addChangeListener(event, eventRealmObjectChangeListener);
            }
        } catch (Exception e) {
            BreadcrumbHelper.logException(TAG, "addEventChangeListener: ", e);
        }
    }

    /**
     * Synchronized with clearUpdateDisposable and detachView's nulling. After detach, a new
     * disposable is dropped instead of being added.
     */
    private synchronized void addUpdateDisposable(Disposable disposable) {
        if (updateDisposable != null) {
            updateDisposable.add(disposable);
        }
    }

    /**
     * Chooses between the two content states by the manual-refresh flag. The cast is needed
     * because the landing-specific state exists only on EventLandingView.
     */
    private synchronized void checkAndMakeLandingOnContent() {
        if (isManualEventRefreshOnGoing()) {
            ((EventLandingView) view).onContentStateForLanding();
        } else {
            view.onContentState();
        }
    }

    /**
     * Removes listeners first so writes made during the check don't fire the listener.
     * doAfterHardRefresh restores them on success and on error. The popup's async setter receives
     * the check's progress.
     */
    private void checkHardRefresh(long eventId) {
        Logger.debug(TAG, "checkHardRefresh() called with: eventId = [" + eventId + "]");
        RealmInteractorImpl.removeAllChangeListeners(event);

        addDisposable(eventInteractor.checkHardRefresh(
                eventId,
                ((EventLandingView) view).getEventLoadingPopupWindow(true).getOnAsyncSetter()
        )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(() -> {
                    Logger.debug(TAG, "checkHardRefresh: doOnDispose: run: ");
                    setCheckOnGoing(false);
                })
                .subscribeWith(new DisposableSingleObserver<Boolean>() {

                    @Override
                    public void onError(Throwable e) {
                        Logger.e(TAG, "checkHardRefresh onError: ", e);
                        // Errors lead to the same follow-up as success, so the listener and the
                        // event subscription are always restored.
                        doAfterHardRefresh(eventId);
                    }

                    @Override
                    public void onSuccess(Boolean isSuccessful) {
                        Logger.debug(TAG, "checkHardRefresh onSuccess() called with: isSuccessful = [" + isSuccessful + "]");
                        doAfterHardRefresh(eventId);
                        // Only a successful check pushes an update, and it uses a fresh copy of
                        // the current managed event.
                        if (isSuccessful && event != null) {
                            executeEventUpdate(RealmInteractorImpl.copyObjectProperties(realm, event));
                        }
                    }
                }));
    }

    private synchronized void clearUpdateDisposable() {
        if (updateDisposable != null) {
            updateDisposable.clear();
        }
    }

    /**
     * Shared by the badge success and error paths, so the hard-refresh check always runs after a
     * badge check.
     */
    private void doAfterBadge(long eventId) {
        checkAndMakeLandingOnContent();
        checkHardRefresh(eventId);
    }

    /**
     * The content state is set first, then the listener is re-attached and the event subscription
     * started. The flag is cleared last so a new badge check cannot start before the listener is
     * back.
     */
    private void doAfterHardRefresh(long eventId) {
        checkAndMakeLandingOnContent();

        addEventChangeListener(eventId);
        subscribeToEvent(eventId);
        setCheckOnGoing(false);
    }

    /**
     * The pending review is marked as not to be sent whatever the response was. Only a positive
     * response opens the app store page.
     */
    private void doAfterReviewSuccess(boolean response) {
        reviewManager.setWillNotSent();
        if (response) {
            FrameReviewManager.openGooglePlayStore();
        }
    }

    private void doOnBadgeError(long eventId) {
        Logger.debug(TAG, "doOnBadgeError() called with: eventId = [" + eventId + "]");
        doAfterBadge(eventId);
    }

    /**
     * result.first tells whether a hard refresh was needed and result.second carries a copied
     * event. The copy reaches the view only when the flag is true and both values are present. The
     * hard-refresh check starts in every case.
     */
    private void doOnBadgeSuccess(Pair<Boolean, Event> result, long eventId) {
        Logger.debug(TAG, "doOnBadgeSuccess() called with: result = [" + result + "], eventId = [" + eventId + "]");
        doAfterBadge(eventId);

        final Boolean isHardRefreshNeeded = result.first;
        final Event copiedEvent = result.second;

        if (isHardRefreshNeeded != null && isHardRefreshNeeded && copiedEvent != null) {
            executeEventUpdate(copiedEvent);
        }
    }

    /**
     * The completion result is only handed to a plain observer; nothing in this presenter reads
     * it.
     */
    private void executeCheckHasCommunity() {
        addDisposable(eventInteractor.checkHasCommunity()
                .subscribeWith(new FrameCompletableObserver()));
    }

    /**
     * Cancelling first means several calls within the delay render only the last event. The delay
     * is 750000 / 1000 = 750 ms. A fully loaded event gets the full setup and any other event gets
     * only its primary views. A null event or a detached view shows nothing.
     */
    private synchronized void executeEventUpdate(final Event resultEvent) {
        clearUpdateDisposable();
        // Updates the view with the event after a short delay on the main thread.
        addUpdateDisposable(Completable
                .timer(750000 / 1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribeWith(new FrameCompletableObserver() {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        if (resultEvent != null && view != null) {
                            if (resultEvent.isSuccessfullyLoaded()) {
                                view.setupEvent(resultEvent);
                            } else {
                                view.setupPrimaryViews(resultEvent);
                            }
                        }
                    }
                }));
    }

    /**
     * Matches only events the user is inside and returns null when none matches. For that reason
     * setupEvent sends the user home when the event was left.
     */
    private Event fetchEvent(long eventId) {
        return realm.where(Event.class)
                .equalTo("id", eventId)
                .equalTo("isInside", true)
                .findFirst();
    }

    /**
     * A resend uses a plain observer with no view feedback, and a first send uses a worker
     * observer bound to the view. Both run doAfterReviewSuccess when they complete.
     */
    private DisposableCompletableObserver getReviewCompletable(boolean isResent, boolean response) {
        return isResent ? new FrameCompletableObserver() {
            @Override
            public void onComplete() {
                super.onComplete();
                doAfterReviewSuccess(response);
            }
        } : new WorkerDisposableCompletableObserver(view, true, false) {
            @Override
            public void onComplete() {
                super.onComplete();
                doAfterReviewSuccess(response);
            }
        };
    }

    /**
     * Streams whose provider type SessionHelper flags are opened through the URI provider, then
     * the view is tracked, and the inner content state returns on completion. Every other stream
     * opens its detail screen.
     */
    private synchronized void handleLiveStream(long eventId, LiveStream stream) {
        if (SessionHelper.isAmazonPlayerType(stream.getProviderTypeOfStream())) {
            addDisposable(SessionHelper.openStreamItem(openUriProvider, stream)
                    .andThen(telemetry.trackLiveStreamViewAsync(stream))
                    .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
                        @Override
                        public void onComplete() {
                            super.onComplete();
                            view.onContentStateInner();
                        }
                    }));
        } else {
            view.openLiveStreamDetail(stream);
        }
    }

    /**
     * Read under the presenter's lock so the value agrees with setCheckOnGoing calls made from
     * stream callbacks.
     */
    private synchronized boolean isCheckOnGoing() {
        return isCheckOnGoing;
    }

    private synchronized boolean isManualEventRefreshOnGoing() {
        return isManualEventRefreshOnGoing;
    }

    /**
     * With isRemove, the local event is deleted and reloaded, marked as inside and written back
     * synchronously, so fetchEvent's isInside filter finds it again. Without isRemove, the
     * interactor's plain load is returned unchanged.
     */
    private synchronized Single<Event> refreshEventCompletelyTask(long eventId, boolean isRemove, OnAsyncSetter<EventProgress> onAsyncSetter) {
        if (isRemove) {
            return eventInteractor.removeEventCompletely(eventId)
                    .andThen(eventInteractor.loadEventCompletely(eventId, true, onAsyncSetter))
                    .flatMap(event -> {
                        // Without this flag the reloaded event would not match fetchEvent and
                        // addEventChangeListener would find nothing.
                        event.setInside(true);
                        RealmInteractorImpl.copyToRealmOrUpdateSync(event);
                        return Single.just(event);
                    });
        } else {
            return eventInteractor.loadEventCompletely(eventId, onAsyncSetter);
        }
    }

    private synchronized void setCheckOnGoing(boolean isCheckOnGoing) {
        Logger.debug(TAG, "setCheckOnGoing() called with: isCheckOnGoing = [" + isCheckOnGoing + "]");
        this.isCheckOnGoing = isCheckOnGoing;
    }

    private synchronized void setManualEventRefreshOnGoing(boolean isManualEventRefreshOnGoing) {
        this.isManualEventRefreshOnGoing = isManualEventRefreshOnGoing;
    }

    /**
     * Fire-and-forget. Its errors go only to the plain observer.
     */
    private void subscribeToEvent(long eventId) {
        addDisposable(eventInteractor.subscribeToEvent(eventId)
                .subscribeWith(new FrameCompletableObserver()));
    }

    /**
     * Called from exitEvent inside the Realm transaction. Only the subscription is started there,
     * and the work runs on the interactor's stream.
     */
    private void unsubscribeFromEvent(long eventId) {
        addDisposable(eventInteractor.unsubscribeFromEvent(eventId)
                .subscribeWith(new FrameCompletableObserver()));
    }

    /**
     * A call made while a check is running is ignored. The sequence waits DELAY (1000 ms), drops
     * the listeners, and runs the badge check with the popup's progress setter. Success and error
     * both go on to the hard-refresh check. isFirst is only logged.
     */
    @Override
    public synchronized void checkBadgeUpdate(long eventId, boolean isFirst) {
        Logger.debug(TAG, "checkBadgeUpdate() called with: eventId = [" + eventId + "], isFirst = [" + isFirst + "]");
        if (!isCheckOnGoing()) {
            setCheckOnGoing(true);
            addDisposable(Completable
                    .timer(DELAY, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .andThen(Completable.create(emitter -> {
                                Logger.debug(TAG, "subscribe() called with: emitter = [" + emitter + "]");
                                RealmInteractorImpl.removeAllChangeListeners(event);
                                emitter.onComplete();
                            }
                    ))
                    .andThen(eventInteractor.checkBadgeUpdate(eventId, ((EventLandingView) view)
                            .getEventLoadingPopupWindow(true).getOnAsyncSetter()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnDispose(() -> {
                        Logger.debug(TAG, "checkBadgeUpdate: doOnDispose: run: ");
                        setCheckOnGoing(false);
                    })
                    .subscribeWith(new DisposableSingleObserver<Pair<Boolean, Event>>() {

                        @Override
                        public void onError(Throwable e) {
                            Logger.e(TAG, "onError: ", e);
                            doOnBadgeError(eventId);
                        }

                        @Override
                        public void onSuccess(Pair<Boolean, Event> result) {
                            Logger.debug(TAG, "onSuccess() called with: result = [" + result + "]");
                            doOnBadgeSuccess(result, eventId);
                        }
                    }));
        }
    }

    /**
     * The pending update is cleared and its container nulled so no delayed render reaches a
     * detached view. Listeners are removed before the Realm closes because the managed event
     * belongs to it.
     */
    @Override
    public void detachView(boolean retainInstance) {
        clearUpdateDisposable();
        updateDisposable = null;
        RealmInteractorImpl.removeAllChangeListeners(event);
        RealmInteractorImpl.closeRealmInstance(realm);

        super.detachView(retainInstance);
    }

    /**
     * Listeners are removed first so clearing isInside doesn't schedule a view update. The lookup
     * matches by id only, without the isInside filter. The home screen event is posted whether or
     * not the event was found.
     */
    @Override
    public void exitEvent(long eventId) {
        Logger.debug(TAG, "exitEvent() called with: eventId = [" + eventId + "]");
        RealmInteractorImpl.removeAllChangeListeners(event);

        final Event resultEvent = realm.where(Event.class)
                .equalTo("id", eventId)
                .findFirst();
        if (resultEvent != null) {
            // Telemetry, the flag change, the unsubscribe and the navigation event all run inside
            // the write transaction that clearing isInside needs.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    telemetry.trackEventLeave(resultEvent);
                    resultEvent.setInside(false);

                    unsubscribeFromEvent(eventId);

                    eventBusManager.post(new OpenEventsHomeInHomeActivityEvent());
                }
            });
        } else {
            eventBusManager.post(new OpenEventsHomeInHomeActivityEvent());
        }
    }

    /**
     * The item difference is synced first and its value discarded; then the component's items are
     * read and the first one is copied out of Realm. An empty list or a failed copy becomes an
     * error that names the componentId and is handled by the worker observer.
     */
    @Override
    public void fetchListItem(long eventId, long componentId) {
        addDisposable(eventInteractor.getItemsDifference(eventId, componentId)
                .ignoreElement()
                .andThen(eventInteractor.getComponentItems(realm, componentId))
                .flatMap(results -> {
                    if (ListUtils.isNotEmpty(results)) {
                        Item item = RealmInteractorImpl.copyObjectProperties(realm, results.first());
                        if (item != null) {
                            return Single.just(item);
                        }
                    }
                    return Single.error(new RuntimeException("Could not fetch item with componentId: " + componentId));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<Item>(view, true) {

                    @Override
                    public void onSuccess(Item item) {
                        super.onSuccess(item);
                        view.onContentStateInner();
                        view.openListItem(item);
                    }
                }));
    }

    /**
     * Reads the component's live streams from the local Realm with no sync step. Only the first
     * stream is copied and passed on, and an empty result becomes an error.
     */
    @Override
    public void fetchLiveStream(long eventId, long componentId) {
        addDisposable(eventInteractor.getComponentLiveStreamList(realm, componentId)
                .flatMap(results -> {
                    if (ListUtils.isNotEmpty(results)) {
                        LiveStream liveStream = RealmInteractorImpl.copyObjectProperties(realm, results.first());
                        if (liveStream != null) {
                            return Single.just(liveStream);
                        }
                    }
                    return Single.error(new RuntimeException("Could not fetch liveStream with componentId: " + componentId));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<LiveStream>(view, true) {

                    @Override
                    public void onSuccess(LiveStream liveStream) {
                        super.onSuccess(liveStream);
                        view.onContentStateInner();
                        handleLiveStream(eventId, liveStream);
                    }
                }));
    }

    /**
     * Same pattern as fetchLiveStream for web items. Successful opens are tracked before the web
     * item screen opens.
     */
    @Override
    public void fetchWebItem(long componentId) {
        addDisposable(eventInteractor.getComponentWebItems(realm, componentId)
                .flatMap(results -> {
                    if (ListUtils.isNotEmpty(results)) {
                        WebItem webItem = RealmInteractorImpl.copyObjectProperties(realm, results.first());
                        if (webItem != null) {
                            return Single.just(webItem);
                        }
                    }
                    return Single.error(new RuntimeException("Could not fetch webItem with componentId: " + componentId));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<WebItem>(view, true) {

                    @Override
                    public void onSuccess(WebItem webItem) {
                        super.onSuccess(webItem);
                        view.onContentStateInner();
                        telemetry.trackWebItemView(webItem);
                        view.openWebItem(webItem);
                    }
                }));
    }

    /**
     * Event bus handler that switches an attached view to the load-more state while badge progress
     * arrives.
     */
    @Subscribe
    protected synchronized void handleBadgeUpdateProgressEvent(BadgeUpdateProgressEvent badgeUpdateProgressEvent) {
        Logger.debug(TAG, "handleBadgeUpdateProgressEvent() called with: badgeUpdateProgressEvent = [" + badgeUpdateProgressEvent + "]");
        if (view != null) {
            view.onLoadMoreState();
        }
    }

    /**
     * Opens the loading popup only when it is not already showing, so repeated bus events don't
     * stack popups. An event in the message is reported at once with the same EventProgress(event,
     * 100, 1) that refreshEventCompletely uses.
     */
    @Subscribe
    protected synchronized void handleEventLoadingEvent(EventLoadingEvent eventLoadingEvent) {
        Logger.debug(TAG, "handleEventLoadingEvent() called with: eventLoadingEvent = [" + eventLoadingEvent + "]");
        if (view != null) {
            view.onLoadMoreState();

            if (!((EventLandingView) view).getEventLoadingPopupWindow(true).isShowing()) {
                final OnAsyncSetter<EventProgress> onAsyncSetter = ((EventLandingView) view).showEventLoading(true);

                final Event event = eventLoadingEvent.getEvent();
                if (event != null) {
                    onAsyncSetter.onObjectResult(new EventProgress(event, 100, 1));
                }
            }
        }
    }

    /**
     * Forwards the component type and id from the bus message to the view.
     */
    @Subscribe
    protected synchronized void handleOpenComponentDetail(OpenComponentDetailEvent openComponentDetailEvent) {
        Logger.debug(TAG, "handleOpenComponentDetail() called with: openComponentDetailEvent = [" + openComponentDetailEvent + "]");
        view.openComponentDetail(openComponentDetailEvent.getComponentType(), openComponentDetailEvent.getComponentId());
    }

    /**
     * Lets bus publishers detach this presenter's listener from the current event.
     */
    @Subscribe
    protected synchronized void handleRemoveChangeListenerEvent(RemoveChangeListenerEvent removeChangeListenerEvent) {
        Logger.debug(TAG, "handleRemoveChangeListenerEvent() called with: removeChangeListenerEvent = [" + removeChangeListenerEvent + "]");
        RealmInteractorImpl.removeAllChangeListeners(event);
    }

    /**
     * The public refresh always asks to remove and reload. The load-only path is used only by
     * setupEvent.
     */
    @Override
    public void refreshEventCompletely(long eventId) {
        refreshEventCompletely(eventId, true);
    }

    /**
     * Public sends always count as first sends, so the submit time is recorded.
     */
    @Override
    public void sendReview(long eventId, boolean response, String note) {
        sendReview(eventId, response, note, false);
    }

    /**
     * Attaches the listener without first removing others, unlike addEventChangeListener. A fully
     * loaded event is shown directly; otherwise the primary views appear and a load-only refresh
     * starts. The community check runs in both cases, and a missing event sends the user home.
     */
    @Override
    public void setupEvent(long eventId) {
        Logger.debug(TAG, "setupEvent() called with: eventId = [" + eventId + "]");
        event = fetchEvent(eventId);
        if (event != null) {
            RealmInteractorImpl.addChangeListener(event, eventRealmObjectChangeListener);

            final Event resultEvent = RealmInteractorImpl.copyObjectProperties(realm, event);
            if (resultEvent != null) {
                if (resultEvent.isSuccessfullyLoaded()) {
                    view.onContentState();

                    view.setupEvent(resultEvent);
                } else {
                    view.setupPrimaryViews(resultEvent);

                    refreshEventCompletely(eventId, false);
                }
            }

            executeCheckHasCommunity();
        } else {
            view.goToHome();
        }
    }

    /**
     * The remove path runs only when isRemove is true and the network is available, and that is
     * checked when the stream subscribes. For example, isRemove true with no network gives isReal
     * false: the popup opens with false and the event loads without removal. The current event is
     * reported to the popup before the work moves to the IO thread.
     */
    private void refreshEventCompletely(long eventId, boolean isRemove) {
        RealmInteractorImpl.removeAllChangeListeners(event);
        addDisposable(
                Single
                        .fromCallable(() -> isRemove && NetworkUtil.isNetworkAvailable())
                        .flatMap(isReal -> {
                            final OnAsyncSetter<EventProgress> onAsyncSetter = ((EventLandingView) view).showEventLoading(isReal);
                            if (event != null && onAsyncSetter != null) {
                                onAsyncSetter.onObjectResult(new EventProgress(event, 100, 1));
                            }
                            return Single.just(isReal)
                                    .flatMap(isRemoveEvent -> refreshEventCompletelyTask(eventId, isRemoveEvent, onAsyncSetter))
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread());
                        })
                        .doOnDispose(() -> {
                            Logger.debug(TAG, "doOnDispose run() called");
                            addEventChangeListener(eventId);
                            view.onContentState();
                            view.onContentStateInner();
                            setManualEventRefreshOnGoing(false);
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new WorkerEventLoadingObserver<Event>() {
                            // The base observer clears the manual-refresh flag; this then restores
                            // the listener and shows the no-data state.
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                addEventChangeListener(eventId);
                                view.onNoDataStateInner();
                            }

                            @Override
                            protected void onStart() {
                                super.onStart();
                                setManualEventRefreshOnGoing(true);
                            }

                            // Refresh telemetry is recorded only for remove-and-reload. The
                            // listener is re-attached before the delayed update is scheduled.
                            @Override
                            public void onSuccess(Event element) {
                                super.onSuccess(element);
                                if (isRemove && element != null) {
                                    telemetry.trackEventRefresh(element);
                                }

                                addEventChangeListener(eventId);
                                executeEventUpdate(element);
                            }
                        }));
    }

    /**
     * Clears the manual-refresh flag on every ending path, so checkAndMakeLandingOnContent goes
     * back to the plain content state. The no-argument constructor makes it cancelable.
     */
    private class WorkerEventLoadingObserver<Type> extends WorkerDisposableSingleObserver<Type> {

        private WorkerEventLoadingObserver() {
            this(true);
        }

        private WorkerEventLoadingObserver(boolean isCancelable) {
            super(EventLandingPresenterImpl.this.view, true, isCancelable);
        }

        @Override
        protected void onEnd() {
            super.onEnd();

            setManualEventRefreshOnGoing(false);
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);

            setManualEventRefreshOnGoing(false);
        }

        @Override
        public void onSuccess(Type element) {
            super.onSuccess(element);

            setManualEventRefreshOnGoing(false);
            view.onContentStateInner();
        }
    }

    /**
     * The Realm is opened before the base attach. The update container is registered with the base
     * disposables, so disposing them also cancels a pending delayed update.
     */
    @Override
    public void attachView(EventLandingView view, CompositeDisposable compositeDisposable) {
        realm = Realm.getDefaultInstance();

        super.attachView(view, compositeDisposable);

        addDisposable(updateDisposable);
    }

    /**
     * Stores the event id and the pending review in the manager before sending. The submit time is
     * set only on a first send, so a resend keeps the original time. Only completion marks the
     * review as not to be sent.
     */
    @Override
    public void sendReview(long eventId, boolean response, String note, boolean isResent) {
        Logger.debug(TAG, "sendReview() called with: eventId = [" + eventId + "], response = [" + response + "], feedback = [" + note + "], isResent = [" + isResent + "]");
        reviewManager.setEventId(eventId);
        reviewManager.setWillBeSent(response, note);
        if (!isResent) {
            reviewManager.setSubmitTime(DateHelper.getCurrentTime());
        }

        addDisposable(eventInteractor.sendAppReview(response, note)
                .subscribeWith(getReviewCompletable(isResent, response)));
    }
}
