/*
 * Presenter behind the home screen. On attach it lays out the view around the event currently
 * flagged inside, checks whether the terms need confirming and watches Firebase sign-in, sending
 * the user to the splash screen once no user is signed in. Event-bus handlers and notification
 * extras become Rx chains: switch the view's bottom tab, wait a fixed delay on the main thread,
 * then post a follow-up event or call the view, so the target page exists before it is told what
 * to open. Realm lookups resolve component, event and session ids along the way, and most failures
 * end a chain without navigating. A per-minute timer reports uptime for the inside event.
 * attachView must run first, because it creates the auth interactor that the listener and session
 * teardown use.
 */
package com.zalviren.carbon.view.home;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import com.zalviren.carbon.R;
import com.zalviren.carbon.core.CarbonApp;
import com.zalviren.carbon.model.entity.Announcement;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Event;
import com.zalviren.carbon.model.entity.EventLocation;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SessionExchange;
import com.zalviren.carbon.model.entity.SessionUpdate;
import com.zalviren.carbon.model.event.OpenChatForParticipantIdEvent;
import com.zalviren.carbon.model.event.OpenChatForParticipantIdForMeetingEvent;
import com.zalviren.carbon.model.event.OpenComponentDetailEvent;
import com.zalviren.carbon.model.event.OpenConnectionRequestListEvent;
import com.zalviren.carbon.model.event.OpenConversationForIdEvent;
import com.zalviren.carbon.model.event.OpenConversationForParticipantIdEvent;
import com.zalviren.carbon.model.event.OpenEditModeInMePageEvent;
import com.zalviren.carbon.model.event.OpenEventLandingFromConnectionEvent;
import com.zalviren.carbon.model.event.OpenEventLandingInHomeActivityEvent;
import com.zalviren.carbon.model.event.OpenEventsHomeInHomeActivityEvent;
import com.zalviren.carbon.model.event.OpenMePageWithEditEvent;
import com.zalviren.carbon.model.event.OpenPostDetailEvent;
import com.zalviren.carbon.model.event.QuitBannedAttendeeFromEvent;
import com.zalviren.carbon.model.event.RemoveChangeListenerEvent;
import com.zalviren.carbon.model.event.SearchQueryByVoiceEvent;
import com.zalviren.carbon.model.event.UpdateCommunityExistenceEvent;
import com.zalviren.carbon.model.event.UpdateFirebaseAuthStateListenerEvent;
import com.zalviren.carbon.model.realm.RealmMyEvents;
import com.zalviren.carbon.model.response.TermsVersionResponse;
import com.zalviren.carbon.provider.helper.ChatHelper;
import com.zalviren.carbon.provider.helper.ComponentHelper;
import com.zalviren.carbon.provider.helper.EventHelper;
import com.zalviren.carbon.provider.helper.ReminderHelper;
import com.zalviren.carbon.provider.helper.SessionHelper;
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractor;
import com.zalviren.carbon.provider.manager.firebase.FirebaseAuthInteractorImpl;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.user.UserInteractor;
import com.zalviren.carbon.provider.service.reminder.LocalReminderNotificationHandler;
import com.zalviren.carbon.provider.service.remote.fcm.ChatNotificationHandler;
import com.zalviren.carbon.provider.service.remote.fcm.SocioNotificationHandler;
import com.zalviren.carbon.provider.service.remote.fcm.UpdateRemoveReminderHandler;
import com.zalviren.carbon.view.videochat.VideoChatNestActivity;
import com.google.common.eventbus.Subscribe;
import com.google.firebase.auth.FirebaseAuth;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.helper.ResourceHelper;
import com.drarerex.frame.provider.manager.FrameActivityManager;
import com.drarerex.frame.provider.manager.error.ReOpenAppManager;
import com.drarerex.frame.provider.utils.ListUtils;
import com.drarerex.frame.provider.widget.FrameCompletableObserver;
import com.drarerex.frame.provider.widget.FrameSingleObserver;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.provider.widget.WorkerDisposableCompletableObserver;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.provider.widget.dialog.FrameDialog;
import com.drarerex.frame.view.activity.BaseActivity;
import com.drarerex.frame.view.activity.BaseActivityPresenterImpl;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Triple;

public class HomeActivityPresenterImpl extends BaseActivityPresenterImpl<HomeActivityView> implements HomeActivityPresenter {

    /**
     * Milliseconds waited after every tab switch in goToSelectedPage, and once more before the Me
     * page is told to enter edit mode. The 750 ms notification wait in the chat branch is written
     * as DELAY * 2 + 150.
     */
    protected static final int DELAY = 300;
    /**
     * Milliseconds paused after realtime references are dropped and before a banned attendee's
     * event is removed completely.
     */
    protected static final int BANNED_DELAY = 1200;

    private final EventInteractor eventInteractor;
    private final UserInteractor userInteractor;
    private final FirestoreInteractor firestoreInteractor;
    private final CarbonReviewManager carbonReviewManager;
    private final SessionManager sessionManager;
    private final CarbonTelemetryListener telemetry;

    /**
     * Built in setUpGoogleClient during attachView rather than in the constructor, because it
     * needs the attached view's activity. Listener registration and session clearing both use it,
     * so they depend on attachView having run.
     */
    private FirebaseAuthInteractor firebaseAuthInteractor;
    /**
     * Non-null exactly while a listener is registered with the interactor. The null checks in init
     * and remove turn repeated calls into no-ops instead of double registration or double removal.
     */
    private FirebaseAuth.AuthStateListener authStateListener;

    /**
     * Created lazily on the first uptime start and added to the presenter's own disposables. On
     * stop it is cleared, not replaced, so later starts reuse the same container.
     */
    private CompositeDisposable trackUptimeDisposable;

    public HomeActivityPresenterImpl(EventInteractor eventInteractor, UserInteractor userInteractor,
                                     FirestoreInteractor firestoreInteractor, CarbonReviewManager carbonReviewManager,
                                     SessionManager sessionManager, CarbonTelemetryListener telemetry) {
        // Collaborators arrive through the constructor; only the auth interactor is built later,
        // since it needs the activity.
        this.eventInteractor = eventInteractor;
        this.userInteractor = userInteractor;
        this.firestoreInteractor = firestoreInteractor;
        this.carbonReviewManager = carbonReviewManager;
        this.sessionManager = sessionManager;
        this.telemetry = telemetry;
    }

    @Override
    public void attachView(HomeActivityView homeActivityView, CompositeDisposable disposable) {
        // The base attach runs first so that view and the disposable container are set before any
        // step below uses them. setUpGoogleClient must come before initAuthStateChangeListener,
        // which registers on the interactor it creates.
        super.attachView(homeActivityView, disposable);
        clearReOpenCount();
        initView();
        setUpGoogleClient();
        initAuthStateChangeListener();
    }

    private void clearReOpenCount() {
        // The reopen count is reset behind a 7 ms main-thread timer instead of inline, so the
        // reset runs on the main thread after attach has moved on.
        addDisposable(Completable.timer(7, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .andThen(Completable.create(emitter -> {
                    ReOpenAppManager.clearReOpenCount(view.getSelfActivity());
                    emitter.onComplete();
                }))
                .subscribeWith(new FrameCompletableObserver()));
    }

    // Clear Session Task.
    private Completable clearSessionTask() {
        // Runs the shared session teardown, then drops this presenter's auth listener, then
        // switches telemetry to an anonymous user. Each step starts only after the previous one
        // completes, and a failure skips the rest.
        return SessionManager.clearSessionTask(firebaseAuthInteractor, eventBusManager, carbonReviewManager, sessionManager, telemetry)
                .andThen(Completable.create(emitter -> {
                    removeAuthStateChangeListener();
                    emitter.onComplete();
                }))
                .andThen(telemetry.identifyAnonymousUserAsync());
    }

    private void initView() {
        Logger.d(TAG, "initView() called");
        // Finds the event flagged inside on a computation thread and maps "none" to -1, since a
        // Single cannot emit null. The result is handled on the main thread, where the view can be
        // touched.
        addDisposable(Single.create((SingleOnSubscribe<Long>) emitter -> {
            Event insideEvent = EventHelper.getInsideEvent();
            emitter.onSuccess(insideEvent != null ? insideEvent.getId() : -1L);
        })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new WorkerDisposableSingleObserver<Long>(view, true) {
                    @Override
                    public void onSuccess(Long eventId) {
                        super.onSuccess(eventId);
                        // Any positive id selects the event-specific layout. The -1 sentinel, or
                        // any other non-positive id, falls back to the default layout.
                        if (eventId > 0) {
                            view.setupLayout(eventId);
                        } else {
                            view.setupLayout();
                        }
                    }
                }));

        // Check for terms and condition update
        addDisposable(userInteractor.getTermsVersion().subscribeWith(new FrameSingleObserver<TermsVersionResponse>() {
            @Override
            public void onSuccess(TermsVersionResponse termsVersionResponse) {
                super.onSuccess(termsVersionResponse);
                // The dialog appears only when the server marks confirmation as required.
                // sendTermsSeen later reports the version the user accepted.
                if (termsVersionResponse.isConfirmRequired()) {
                    view.showTermsOfServiceUpdate(termsVersionResponse.getCurrentVersion());
                }
            }
        }));
    }

    private void setUpGoogleClient() {
        // Needs view.getSelfActivity(), so this can only run after super.attachView has set the
        // view.
        firebaseAuthInteractor = new FirebaseAuthInteractorImpl(view.getSelfActivity());
    }

    /**
     * Synchronized on the presenter together with removeAuthStateChangeListener and the event-bus
     * handler that toggles them, so a check-then-assign here cannot interleave with a removal.
     */
    private synchronized void initAuthStateChangeListener() {
        if (authStateListener == null) {
            authStateListener = firebaseAuth -> {
                Logger.d(TAG, "onAuthStateChanged() called with: firebaseAuth = [" + firebaseAuth + "]");
                //If the session is not initialize, then clear the App and redirect to SplashActivityView
                if (firebaseAuth.getCurrentUser() == null) {
                    // The steps run in order. First clearSessionTask, which also unregisters this
                    // very listener. Then the invalid-session dialog. Only after that does onEnd
                    // send the user to splash, so the dialog comes before the redirect.
                    addDisposable(
                            clearSessionTask()
                                    .andThen(SessionManager.showSessionNotValidDialog(view))
                                    .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
                                        @Override
                                        protected void onEnd() {
                                            super.onEnd();
                                            view.goToSplash();
                                        }
                                    }));
                }
            };
            // Registered once per non-null listener. clearSessionTask or a disabling
            // UpdateFirebaseAuthStateListenerEvent removes it, and a later enabling event creates
            // a fresh one.
            firebaseAuthInteractor.addAuthStateListener(authStateListener);
        }
    }

    private synchronized void removeAuthStateChangeListener() {
        if (authStateListener != null) {
            firebaseAuthInteractor.removeAuthStateListener(authStateListener);
            authStateListener = null;
        }
    }

    @Override
    public void detachView(boolean retainInstance) {
        // The auth listener and the uptime timer are stopped while the view is still attached,
        // before the base class detaches it.
        removeAuthStateChangeListener();
        clearUptimeCounterDisposable();
        super.detachView(retainInstance);
    }

    @Override
    public void setTimeNotValid() {
        // Delegates to ChatHelper; the presenter keeps no clock state of its own.
        ChatHelper.setTimeNotValid();
    }

    @Override
    public void correctServerDiff() {
        // Delegates to ChatHelper, like setTimeNotValid.
        ChatHelper.correctServerDiff();
    }

    @Subscribe
    protected synchronized void handleCommunityExistence(UpdateCommunityExistenceEvent updateCommunityExistenceEvent) {
        Logger.d(TAG, "handleCommunityExistence() called with: updateCommunityExistenceEvent = [" + updateCommunityExistenceEvent + "]");
        // Called by the event bus for each posted UpdateCommunityExistenceEvent. The flag decides
        // how the bottom navigation bar is rebuilt.
        view.updateBottomNavigationBar(updateCommunityExistenceEvent.getHasCommunity());
    }

    @Subscribe
    protected synchronized void handleOpenChatForParticipantIdEvent(OpenChatForParticipantIdEvent openChatForParticipantIdEvent) {
        Logger.d(TAG, "handleOpenChatForParticipantIdEvent() called with: openChatForParticipantIdEvent = [" + openChatForParticipantIdEvent + "]");
        // Switches to tab position 3 and waits DELAY. Only on completion does it post the
        // conversation event, so the page at that tab is already shown when it receives the
        // participant id.
        addDisposable(goToSelectedPage(3)
                .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        eventBusManager.post(new OpenConversationForParticipantIdEvent(openChatForParticipantIdEvent.getParticipantId()));
                    }
                }));
    }

    @Subscribe
    protected synchronized void handleOpenChatForParticipantIdForMeeting(OpenChatForParticipantIdForMeetingEvent openChatForParticipantIdForMeetingEvent) {
        Logger.d(TAG, "handleOpenChatForParticipantIdForMeeting() called with: openChatForParticipantIdForMeetingEvent = [" + openChatForParticipantIdForMeetingEvent + "]");
        addDisposable(goToSelectedPage(3)
                .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        Logger.d(TAG, "onComplete() called");
                        // Same flow as the participant chat handler. The only difference is that
                        // the posted event carries true as its second argument.
                        eventBusManager.post(
                                new OpenConversationForParticipantIdEvent(openChatForParticipantIdForMeetingEvent.getParticipantId(), true));
                    }
                }));
    }

    @Subscribe
    protected synchronized void handleOpenEventLandingInsideHomeActivity(OpenEventLandingInHomeActivityEvent openEventLandingInHomeActivityEvent) {
        Logger.d(TAG, "handleOpenEventLandingInsideHomeActivity() called with: openEventLandingInHomeActivityEvent = [" + openEventLandingInHomeActivityEvent + "]");
        // The check below runs on the thread that posted the event, since the Completable has no
        // subscribeOn. An error skips openEventLanding entirely.
        long eventId = openEventLandingInHomeActivityEvent.getEventId();
        addDisposable(Completable.create(emitter -> {
            try (Realm realm = Realm.getDefaultInstance()) {
                Event event = RealmInteractorImpl.getAndCopyFromRealmById(realm, Event.class, eventId);
                if (event != null) {
                    RealmMyEvents realmMyEvents = RealmInteractorImpl.copyObjectProperties(realm, RealmInteractorImpl.getLastObject(realm, RealmMyEvents.class));
                    if (realmMyEvents != null) {
                        List<Event> eventList = realmMyEvents.getEvents();
                        // The event must be one of the user's events in the latest RealmMyEvents
                        // record. The other events are marked outside before this one is flagged
                        // inside and saved, and the landing opens only after that save.
                        if (ListUtils.isNotEmpty(eventList) && eventList.contains(event)) {
                            //mark selected event inside
                            EventHelper.makeEventsOutside();
                            event.setInside(true);
                            RealmInteractorImpl.copyToRealmOrUpdateSync(event);
                            emitter.onComplete();
                            return;
                        }
                    }
                }
            }
            // Reached when the event is missing, when no RealmMyEvents record exists, or when the
            // event is not in its list.
            emitter.onError(new RuntimeException("Could not proceed by eventId: " + eventId));
        }).subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
            @Override
            public void onComplete() {
                super.onComplete();
                view.openEventLanding(eventId);
            }
        }));

    }


    @Subscribe
    protected synchronized void handleRemoveFirebaseAuthStateListenerEvent(UpdateFirebaseAuthStateListenerEvent updateFirebaseAuthStateListenerEvent) {
        // true re-registers the auth listener, but only if none is registered now; false
        // unregisters it.
        if (updateFirebaseAuthStateListenerEvent.isEnabled()) {
            initAuthStateChangeListener();
        } else {
            removeAuthStateChangeListener();
        }
    }

    @Subscribe
    protected synchronized void handleOpenEventsHomeInHomeActivity(OpenEventsHomeInHomeActivityEvent openEventsHomeInHomeActivityEvent) {
        Logger.d(TAG, "handleOpenEventsHomeInHomeActivity() called with: openEventsHomeInHomeActivityEvent = [" + openEventsHomeInHomeActivityEvent + "]");
        // Asks eventInteractor whether a community exists, using a Realm instance. It refreshes
        // the bottom bar with the answer and only then opens the events home; if the query fails,
        // neither happens.
        addDisposable(RealmInteractorImpl.getRealmInstance()
                .flatMap(eventInteractor::hasCommunity)
                .subscribeWith(new FrameSingleObserver<Boolean>() {
                    @Override
                    public void onSuccess(Boolean hasCommunity) {
                        super.onSuccess(hasCommunity);
                        view.updateBottomNavigationBar(hasCommunity);
                        view.openEventsHome();
                    }
                }));
    }

    @Subscribe
    protected synchronized void handleOpenEventLandingFromConnectionEvent(OpenEventLandingFromConnectionEvent openEventLandingFromConnectionEvent) {
        Logger.d(TAG, "handleOpenEventLandingFromConnectionEvent() called with: openEventLandingFromConnectionEvent = [" + openEventLandingFromConnectionEvent + "]");
        // Switches to tab 0 and waits DELAY, then re-posts the id as an
        // OpenEventLandingInHomeActivityEvent. This presenter's own handler picks that up to mark
        // the event inside and open its landing.
        addDisposable(goToHomeForEventLanding(openEventLandingFromConnectionEvent.getEventId())
                .flatMapCompletable(eventId -> {
                    eventBusManager.post(new OpenEventLandingInHomeActivityEvent(eventId));
                    return Completable.complete();
                }).subscribeWith(new WorkerDisposableCompletableObserver(view, true)));
    }

    @Subscribe
    protected synchronized void handleOpenMePageWithEditEvent(OpenMePageWithEditEvent openMePageWithEditEvent) {
        Logger.d(TAG, "handleOpenMePageWithEditEvent() called with: openMePageWithEditEvent = [" + openMePageWithEditEvent + "]");
        // goToSelectedPage already waits DELAY after switching to tab position 4, and another
        // DELAY follows here, so edit mode is requested about 600 ms after the switch.
        addDisposable(goToSelectedPage(4)
                .concatWith(Completable.timer(DELAY, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()))
                .subscribeWith(new WorkerDisposableCompletableObserver(view, true) {
                    @Override
                    public void onComplete() {
                        super.onComplete();
                        Logger.d(TAG, "onComplete() called");
                        eventBusManager.post(new OpenEditModeInMePageEvent());
                    }
                }));
    }

    @Subscribe
    protected synchronized void handleQuitBannedAttendeeFromEvent(QuitBannedAttendeeFromEvent quitBannedAttendeeFromEvent) {
        Logger.d(TAG, "handleQuitBannedAttendeeFromEvent() called with: quitBannedAttendeeFromEvent = [" + quitBannedAttendeeFromEvent + "]");
        // The event is looked up before anything is scheduled. If it is not found, nothing happens
        // and the progress dialog created below is never shown.
        final long eventId = quitBannedAttendeeFromEvent.getEventId();

        // Created up front so that both terminal callbacks below can dismiss the same dialog.
        FrameDialog progressDialog = CarbonApp.getInstance().getDialogManager().createProgressDialog();

        try (Realm realm = Realm.getDefaultInstance()) {
            final Event event = RealmInteractorImpl.getAndCopyFromRealmById(realm, Event.class, eventId);
            if (event != null) {
                // Steps run strictly in order. The posted RemoveChangeListenerEvent detaches
                // listeners, realtime references for the event are removed, a 1200 ms BANNED_DELAY
                // follows, and then the event is removed completely. Results are observed on the
                // main thread so the dialog and navigation run there.
                addDisposable(Completable.create(emitter -> {
                    eventBusManager.post(new RemoveChangeListenerEvent());
                    emitter.onComplete();
                }).concatWith(Completable.create(emitter -> {
                    RealTimeManager.removeChildEventReferences(eventId);
                    emitter.onComplete();
                })).concatWith(Completable.timer(BANNED_DELAY, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()))
                        .concatWith(eventInteractor.removeEventCompletely(eventId)).observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new WorkerDisposableCompletableObserver(view, true, false) {
                            @Override
                            protected void onStart() {
                                super.onStart();
                                progressDialog.show();
                            }

                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                // Error and completion end the same way, so the attendee is sent
                                // to splash even when removing the event fails.
                                doOnQuitBanned(progressDialog, event);
                            }

                            @Override
                            public void onComplete() {
                                super.onComplete();
                                doOnQuitBanned(progressDialog, event);
                            }
                        }));
            }
        }
    }

    private void doOnQuitBanned(FrameDialog progressDialog, Event event) {
        // Dismissed first, so the dialog is gone before the toast shows and the splash navigation
        // starts.
        progressDialog.dismiss();
        forceAttendeeToSplash(event);
    }


    @Override
    public void handleExtras(Bundle inputExtras) {
        Logger.d(TAG, "handleExtras() called with: inputExtras = [" + inputExtras + "]");
        // The handlers parse a new Bundle built from the input rather than the caller's own
        // object.
        Bundle extras = new Bundle(inputExtras);

        //lets check if we were given any extras
        ChatNotificationHandler chatNotificationHandler = ChatNotificationHandler.fromBundle(extras);
        SocioNotificationHandler socioNotificationHandler = SocioNotificationHandler.fromBundle(extras);
        LocalReminderNotificationHandler localReminderNotificationHandler = LocalReminderNotificationHandler.fromBundle(extras);
        UpdateRemoveReminderHandler updateRemoveReminderHandler = UpdateRemoveReminderHandler.fromBundle(extras);

        // Only the first non-null handler in this order is acted on: chat, social, local reminder,
        // reminder update or removal. With none, the view just shows its content.
        if (chatNotificationHandler != null) {
            Logger.d(TAG, "handleExtras: chatNotificationHandler is not null");
            final String conversationId = chatNotificationHandler.getConversationId();
            // The timer is DELAY * 2 + 150 = 300 * 2 + 150 = 750 ms, matching the other
            // notification branches. Then tab position 3 opens and DELAY more passes before the
            // push click is tracked and the chat or call is opened.
            addDisposable(Completable.timer(DELAY * 2 + 150, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .concatWith(goToSelectedPage(3))
                    .concatWith(Completable.create(emitter -> {
                        telemetry.trackPushNotificationClick(EventHelper.getInsideEvent(), chatNotificationHandler.getTitle(),
                                chatNotificationHandler.getBody(), chatNotificationHandler.getType());
                        // A positive video chat id starts a one-on-one call activity for this
                        // conversation. Zero or a negative id opens the conversation through the
                        // event bus instead.
                        if (chatNotificationHandler.getVideoChatId() > 0) {
                            // a call's push joins the call
                            new VideoChatNestActivity.Builder().videoChatType("oneOnOne").videoChatId(chatNotificationHandler.getVideoChatId())
                                    .conversationId(conversationId).start(view.getSelfActivity());
                        } else {
                            eventBusManager.post(new OpenConversationForIdEvent(conversationId));
                        }
                        emitter.onComplete();
                    }))
                    .subscribeWith(new WorkerDisposableCompletableObserver(view, true, false)));
        } else if (socioNotificationHandler != null) {
            Logger.d(TAG, "handleExtras: socioNotificationHandler is not null");

            // The push click is tracked only when the component is already stored locally, because
            // the event is reached through the component. The navigation below is scheduled either
            // way.
            Component component = ComponentHelper.getComponent(socioNotificationHandler.getComponentId());
            if (component != null) {
                Event event = EventHelper.getEvent(component.getEventId());
                telemetry.trackPushNotificationClick(event, socioNotificationHandler.getTitle(), socioNotificationHandler.getBody(), socioNotificationHandler.getType());
            }

            final int type = socioNotificationHandler.getType();
            // Types not listed here fall through without scheduling anything, and onContentState
            // is not called for them.
            switch (type) {
                case 3:
                case 4:
                    // Types 3 and 4: after 750 ms the component is read from Realm, then the
                    // announcement is fetched for its event and root id. A missing component
                    // becomes a NullPointerException that onErrorResumeNext handles like any other
                    // failure.
                    addDisposable(Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                            .andThen(RealmInteractorImpl.getRealmInstance().flatMap(realm ->
                                    Single.<Component>create(emitter -> {
                                        long componentId = socioNotificationHandler.getComponentId();
                                        Component singleComponent = ComponentHelper.getComponent(realm, componentId);
                                        if (singleComponent != null) {
                                            emitter.onSuccess(singleComponent);
                                        } else {
                                            emitter.onError(new NullPointerException("Could not fetch component with id: " + componentId));
                                        }
                                    }))
                            ).flatMap(component1 ->
                                    eventInteractor.getAnnouncement(component1.getEventId(), component1.getId(), socioNotificationHandler.getRootId()))
                            .onErrorResumeNext(throwable -> {
                                //proceed with constructed Announcement from SocioNotificationHandler instance
                                if (type == 3) {
                                    // The fallback announcement takes only the root id, target
                                    // type, target id, URL and web platform from the notification;
                                    // no other field is set here.
                                    Announcement announcement = new Announcement();
                                    announcement.setId(socioNotificationHandler.getRootId());
                                    announcement.setTargetType(socioNotificationHandler.getTargetType());
                                    announcement.setUrl(socioNotificationHandler.getUrl());
                                    announcement.setWebPlatform(socioNotificationHandler.getWebPlatform());
                                    announcement.setTargetId(socioNotificationHandler.getTargetId());
                                    return Single.just(announcement);
                                }
                                // For type 4 the original error passes on, so nothing opens.
                                return Single.error(throwable);
                            })
                            .subscribeWith(new WorkerDisposableSingleObserver<Announcement>(view, true, false) {
                                @Override
                                public void onSuccess(Announcement announcement) {
                                    super.onSuccess(announcement);
                                    executeAnnouncementOpening(announcement, type);
                                }
                            }));
                    break;
                case 5:
                case 6:
                case 10:
                    // Types 5, 6 and 10: the wall opens as soon as the component's event and
                    // location are known, and only then is the post fetched. A failed fetch leaves
                    // the wall open without the post detail.
                    addDisposable(Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                            .andThen(RealmInteractorImpl.getRealmInstance().flatMap(realm -> {
                                long postId = socioNotificationHandler.getRootId();
                                Component singleComponent = ComponentHelper.getComponent(socioNotificationHandler.getComponentId());
                                if (singleComponent != null) {
                                    Event event = singleComponent.getEvent(realm);
                                    if (event != null) {
                                        EventLocation eventLocation = event.getEventLocation();
                                        if (eventLocation != null) {
                                            view.openWall(singleComponent.getId(), event.getId(), eventLocation.getTimezone());
                                            return eventInteractor.getPost(event.getId(), singleComponent.getId(), postId);
                                        }
                                    }
                                }
                                // Reached when the component, its event or the event's location is
                                // missing. The chain then ends before the wall opens.
                                return Single.error(new RuntimeException("could not fetch post detail by id: " + postId));
                            })).flatMapCompletable(post -> {
                                // The boolean is true only for type 6; types 5 and 10 open the
                                // same detail with false.
                                eventBusManager.post(new OpenPostDetailEvent(post, type == 6));
                                return Completable.complete();
                            }).subscribeWith(new WorkerDisposableCompletableObserver(view, true, false)));
                    break;
                case 1:
                case 2:
                    // Types 1 and 2 both open tab position 1. Only type 1 also posts the event
                    // that opens the connection request list.
                    addDisposable(Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                            .concatWith(goToSelectedPage(1))
                            .concatWith(Completable.create(emitter -> {
                                if (type == 1) {
                                    eventBusManager.post(new OpenConnectionRequestListEvent());
                                }
                                emitter.onComplete();
                            }))
                            .subscribeWith(new WorkerDisposableCompletableObserver(view, true, false)));
                    break;
            }
        } else if (localReminderNotificationHandler != null) {
            // Waits 750 ms, resolves session, component and event in Realm, then waits another 750
            // ms. So the agenda detail opens at least 1.5 s after this call, and only when the
            // session's event is flagged inside.
            addDisposable(Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .andThen(RealmInteractorImpl.getRealmInstance().flatMap(realm ->
                            Single.<Pair<Session, Boolean>>create(emitter -> {
                                long sessionId = localReminderNotificationHandler.getSessionId();
                                Session session = SessionHelper.getSession(realm, sessionId);
                                if (session != null) {
                                    Component component = session.getComponent();
                                    if (component != null) {
                                        Event event = component.getEvent(realm);
                                        if (event != null) {
                                            emitter.onSuccess(new Pair<>(session, event.isInside()));
                                            return;
                                        }
                                    }
                                }
                                emitter.onError(new RuntimeException("could not fetch event detail"));
                            })))
                    .flatMapCompletable(stringBooleanPair -> Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                            .concatWith(Completable.create(emitter -> {
                                Session session = (Session) stringBooleanPair.first;
                                boolean isInside = (boolean) stringBooleanPair.second;
                                // If the event is not inside, the chain still completes, but
                                // nothing opens.
                                if (isInside) {
                                    view.openAgendaDetailToolbar(session.getId());
                                }
                                emitter.onComplete();
                            })))
                    .subscribeWith(new WorkerDisposableCompletableObserver(view, true, false)));
        } else if (updateRemoveReminderHandler != null) {
            // Reminder types other than 7 and 8 are ignored, and onContentState is not called for
            // them.
            switch (updateRemoveReminderHandler.getType()) {
                case 8:
                    final List<Long> sessionIds = updateRemoveReminderHandler.getSessionIds();
                    // Type 8: the listed sessions and their reminders are deleted in one Realm
                    // transaction. This finishes before the component and event are looked up.
                    addDisposable(Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                            .andThen(RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
                                @Override
                                public void onObjectResult(Realm realm) {
                                    SessionHelper.deleteSessionsBySessionIds(realm, sessionIds);
                                    ReminderHelper.deleteRemindersBySessionIds(realm, sessionIds);
                                }
                            })).andThen(RealmInteractorImpl.getRealmInstance().flatMap(realm ->
                                    Single.<Pair<Long, Boolean>>create(emitter -> {
                                        long componentId = updateRemoveReminderHandler.getComponentId();
                                        Component component = ComponentHelper.getComponent(realm, componentId);
                                        if (component != null) {
                                            Event event = component.getEvent(realm);
                                            if (event != null) {
                                                emitter.onSuccess(new Pair<>(componentId, event.isInside()));
                                                return;
                                            }
                                        }
                                        emitter.onError(new RuntimeException("could not fetch event detail"));
                                    })))
                            .flatMapCompletable(stringBooleanPair -> Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                    .concatWith(Completable.create(emitter -> {
                                        long componentId = stringBooleanPair.first;
                                        boolean isInside = stringBooleanPair.second;
                                        if (isInside) {
                                            // Posted only when the component's event is inside;
                                            // otherwise the chain completes quietly.
                                            eventBusManager.post(new OpenComponentDetailEvent(2, componentId));
                                        }
                                        emitter.onComplete();
                                    })))
                            .subscribeWith(new WorkerDisposableCompletableObserver(view, true, false)));
                    break;
                case 7:
                    // Type 7: reminders for the listed ids are deleted in a transaction first.
                    // Then each updated session found in Realm gets its reminder time set to 0 and
                    // its new start and end times, and is saved.
                    final List<SessionUpdate> sessionUpdateList = updateRemoveReminderHandler.getSessionUpdateList();
                    final List<Long> ids = updateRemoveReminderHandler.getSessionIds();
                    addDisposable(Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                            .andThen(RealmInteractorImpl.continueWithRealmTransaction(new OnAsyncSetter<Realm>() {
                                @Override
                                public void onObjectResult(Realm realm) {
                                    ReminderHelper.deleteRemindersBySessionIds(realm, ids);
                                }
                            }))
                            .andThen(RealmInteractorImpl.continueWithRealm(new OnAsyncSetter<Realm>() {
                                @Override
                                public void onObjectResult(Realm realm) {
                                    for (SessionUpdate sessionUpdate : sessionUpdateList) {
                                        Session session = SessionHelper.getSession(realm, sessionUpdate.getId());
                                        if (session != null) {
                                            SessionExchange sessionExchange = session.getSessionExchange();
                                            if (sessionExchange != null) {
                                                // The zeroed exchange is assigned back to the
                                                // session before the session is saved.
                                                sessionExchange.setReminderTime(0);
                                                session.setSessionExchange(sessionExchange);
                                            }
                                            session.setStartTime(sessionUpdate.getStartTime());
                                            session.setEndTime(sessionUpdate.getEndTime());
                                            RealmInteractorImpl.copyToRealmOrUpdateSync(session);
                                        }
                                    }
                                }
                            })).andThen(RealmInteractorImpl.getRealmInstance().flatMap(realm ->
                                    Single.<Triple<Boolean, Long, Boolean>>create(emitter -> {
                                        long componentId = updateRemoveReminderHandler.getComponentId();
                                        Component component = ComponentHelper.getComponent(realm, componentId);
                                        if (component != null) {
                                            Event event = component.getEvent(realm);
                                            // removeOccurred is true for two or more updates. With
                                            // two, the component detail event is posted; with
                                            // exactly one, that session's agenda detail opens.
                                            // Updates whose session was not found above still
                                            // count toward the size.
                                            boolean removeOccurred = sessionUpdateList.size() > 1;
                                            if (event != null) {
                                                emitter.onSuccess(new Triple<>(removeOccurred, componentId, event.isInside()));
                                                return;
                                            }
                                        }
                                        emitter.onError(new RuntimeException("could not fetch event detail"));
                                    })))
                            .flatMapCompletable(triple -> Completable.timer(750, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                                    .concatWith(Completable.create(emitter -> {
                                        boolean removeOccurred = triple.getFirst();
                                        long componentId = triple.getSecond();
                                        boolean isInside = triple.getThird();
                                        if (isInside) {
                                            if (removeOccurred) {
                                                eventBusManager.post(new OpenComponentDetailEvent(2, componentId));
                                            } else {
                                                view.openAgendaDetailToolbar(sessionUpdateList.get(0).getId());
                                            }
                                        }
                                        emitter.onComplete();
                                    })))
                            .subscribeWith(new WorkerDisposableCompletableObserver(view, true, false)));
                    break;
            }
        } else {
            Logger.d(TAG, "handleExtras: nothing is handled");
            // No handler matched, so nothing is scheduled and the view goes straight to its
            // content state.
            view.onContentState();
        }
    }

    /**
     * A view is tracked for every announcement. A click is tracked only when the type 3 opening
     * task completes. If that task fails, and for every other type, the toolbar opening is used
     * instead.
     */
    private synchronized void executeAnnouncementOpening(Announcement announcement, int type) {
        telemetry.trackAnnouncementView(announcement);
        if (type == 3) {
            addDisposable(view.getAnnouncementOpeningTask(announcement)
                    .subscribeWith(new WorkerDisposableCompletableObserver(view, true, false) {
                        @Override
                        public void onComplete() {
                            super.onComplete();
                            telemetry.trackAnnouncementClick(announcement);
                        }

                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            executeAnnouncementToolbarOpening(announcement);
                        }
                    }));
        } else {
            executeAnnouncementToolbarOpening(announcement);
        }
    }

    private synchronized void executeAnnouncementToolbarOpening(Announcement announcement) {
        // Opens the announcement toolbar only when the component, its event and the event's
        // location are all found; otherwise it returns without effect. The Realm instance is
        // closed on exit.
        try (Realm realm = Realm.getDefaultInstance()) {
            Component component = announcement.getComponent(realm);
            if (component != null) {
                Event event = component.getEvent(realm);
                if (event != null) {
                    EventLocation eventLocation = event.getEventLocation();
                    if (eventLocation != null) {
                        view.openAnnouncementToolbar(component.getId(), eventLocation.getTimezone());
                    }
                }
            }
        }
    }

    @Override
    public void sendTermsSeen(long version) {
        // Sends the accepted terms version to the server; the outcome is handled only by the base
        // observer.
        addDisposable(userInteractor.setUserTermsVersion(version)
                .subscribeWith(new WorkerDisposableCompletableObserver(view, true)));
    }

    @Override
    public synchronized void startUptimeCounter() {
        Logger.d(TAG, "startUptimeCounter() called");
        // Clearing first ensures at most one interval runs, even if start is called twice in a
        // row.
        clearUptimeCounterDisposable();
        addUptimeCounterDisposable(getUptimeObserver());
    }

    private synchronized void addUptimeCounterDisposable(Disposable disposable) {
        Logger.d(TAG, "addUptimeCounterDisposable() called with: disposable = [" + disposable + "]");
        // The composite is registered with the presenter's disposables once, on first use. After
        // that, starts only add the new interval to it.
        if (trackUptimeDisposable == null) {
            trackUptimeDisposable = new CompositeDisposable();
            addDisposable(trackUptimeDisposable);
        }
        if (trackUptimeDisposable != null) {
            trackUptimeDisposable.add(disposable);
        }
    }

    /**
     * Observable.interval(1, 1, MINUTES) waits a full minute before the first tick, so a visit
     * shorter than a minute reports nothing. Ticks arrive on the computation scheduler.
     */
    private synchronized DisposableObserver<Long> getUptimeObserver() {
        // emits every minute
        return Observable.interval(1, 1, TimeUnit.MINUTES, Schedulers.computation())
                .subscribeWith(new DisposableObserver<Long>() {
                    @Override
                    public void onNext(Long o) {
                        // A tick is reported only when an event is inside and the current activity
                        // is not an inactive BaseActivity. Activities of other types do not block
                        // the report.
                        final Event event = EventHelper.getInsideEvent();
                        if (event != null) {
                            if (telemetry != null) {
                                AppCompatActivity appCompatActivity = FrameActivityManager.getInstance().getCurrentActivity();
                                if (appCompatActivity instanceof BaseActivity && !((BaseActivity) appCompatActivity).isActive()) {
                                    return;
                                }
                                telemetry.trackEventUptime(event.getId());
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        Logger.d(TAG, "onComplete() called");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }
                });
    }

    private void forceAttendeeToSplash(Event event) {
        // The banned message depends on whether the event is a community event. The toast is shown
        // before the splash navigation.
        int messageId = EventHelper.isEventCommunity(event) ? R.string.event_banned_message_with_community :
                R.string.event_banned_message;

        Logger.d(TAG, "forceAttendeeToSplash() called with: event = [" + event + "]");

        view.showToast(ResourceHelper.getString(messageId));
        view.goToSplash();
    }

    private Single<Long> goToHomeForEventLanding(long eventId) {
        // Emits the given id only after tab 0 is selected and DELAY has passed, for callers that
        // chain on the id.
        return goToSelectedPage(0)
                .andThen(Single.just(eventId));
    }

    private Completable goToSelectedPage(int position) {
        // The tab switches when the Completable is subscribed, and a 300 ms DELAY timer on the
        // main thread follows. Anything concatenated afterwards therefore runs only after the new
        // page has had that time to appear.
        return Completable.create(emitter -> {
            view.goToSelectedTab(position);
            emitter.onComplete();
        }).concatWith(Completable.timer(DELAY, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()));
    }

    private synchronized void clearUptimeCounterDisposable() {
        // clear() disposes the running interval but keeps the composite usable for the next
        // startUptimeCounter. The log text says stop.
        Logger.d(TAG, "stopUptimeCounter() called");
        if (trackUptimeDisposable != null) {
            trackUptimeDisposable.clear();
        }
    }

    @Override
    public void searchByVoice(String query) {
        // Forwards the voice query to event-bus subscribers; the presenter keeps no search state.
        eventBusManager.post(new SearchQueryByVoiceEvent(query));
    }

    @Override
    public void updateChatUserOnlineStatusSync(boolean online) {
        Logger.d(TAG, "updateChatUserOnlineStatusSync() called with: isOnline = [" + online + "]");
        // Hands the online flag to Firestore. Nothing here waits for or checks the result.
        firestoreInteractor.updateUserOnlineStatus(online);
    }
}
