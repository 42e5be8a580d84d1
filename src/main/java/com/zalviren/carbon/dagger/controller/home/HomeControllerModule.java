/*
 * Dagger module that supplies the home screen's interactors and presenters. Most interactors get
 * the network-manager Single mapped to one service, so each looks up its service from whatever
 * manager the Single emits when it subscribes. Methods marked @HomeControllerScope yield one
 * instance per scoped component. The two presenters and ShakeInteractor are unscoped and are built
 * again for each injection. Several providers feed others here: ConnectionInteractor needs
 * MeetingInteractor and RealTimeManager, and ShakeInteractor needs EventInteractor. Dagger builds
 * them in dependency order.
 */
package com.zalviren.carbon.dagger.controller.home;

import com.zalviren.carbon.dagger.scope.HomeControllerScope;
import com.zalviren.carbon.provider.manager.firestore.FirestoreInteractor;
import com.zalviren.carbon.provider.manager.linkedin.LinkedInAuthInteractor;
import com.zalviren.carbon.provider.manager.realm.RealmInteractor;
import com.zalviren.carbon.provider.manager.realtimedatabase.RealTimeManager;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.session.SessionManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.CarbonNetworkManager;
import com.zalviren.carbon.provider.network.interactor.account.AccountInteractor;
import com.zalviren.carbon.provider.network.interactor.account.AccountInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.attendee.AttendeeInteractor;
import com.zalviren.carbon.provider.network.interactor.attendee.AttendeeInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.attendeeholder.AttendeeHolderInteractor;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.item.ItemInteractor;
import com.zalviren.carbon.provider.network.interactor.item.ItemInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.session.SessionInteractor;
import com.zalviren.carbon.provider.network.interactor.session.SessionInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.shake.ShakeInteractor;
import com.zalviren.carbon.provider.network.interactor.shake.ShakeInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.user.UserInteractor;
import com.zalviren.carbon.provider.network.interactor.user.UserInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.videochat.VideoChatInteractor;
import com.zalviren.carbon.provider.network.interactor.videochat.VideoChatInteractorImpl;
import com.zalviren.carbon.provider.network.interactor.wall.WallInteractor;
import com.zalviren.carbon.provider.network.interactor.wall.WallInteractorImpl;
import com.zalviren.carbon.view.home.HomeActivityPresenter;
import com.zalviren.carbon.view.home.HomeActivityPresenterImpl;
import com.zalviren.carbon.view.home.pages.me.settings.SettingsPresenter;
import com.zalviren.carbon.view.home.pages.me.settings.SettingsPresenterImpl;

import dagger.Provides;

import io.reactivex.Single;

import javax.inject.Inject;

@dagger.Module
public class HomeControllerModule {
    @Inject
    @Provides
    @HomeControllerScope
    AccountInteractor provideAccountInteractor(SessionManager sessionManager, RealmInteractor realmInteractor, Single<CarbonNetworkManager> networkManager) {
        // The flatMap over Single.just only maps the manager to its account service. The Single is
        // handed over unsubscribed, so the lookup waits until the interactor subscribes.
        return new AccountInteractorImpl(sessionManager, realmInteractor, networkManager.flatMap(carbonNetworkManager -> Single.just(carbonNetworkManager.getAccountService())));
    }

    @Inject
    @Provides
    @HomeControllerScope
    AttendeeInteractor provideAttendeeInteractor(Single<CarbonNetworkManager> networkManager) {
        // The same lazy mapping applies here, to the attendee service.
        return new AttendeeInteractorImpl(networkManager.flatMap(network -> Single.just(network.getAttendeeService())));
    }

    @Inject
    @Provides
    @HomeControllerScope
    ConnectionInteractor provideConnectionInteractor(Single<CarbonNetworkManager> networkManager, MeetingInteractor meetingInteractor, RealTimeManager realTimeManager) {
        // Receives the scoped MeetingInteractor and RealTimeManager, the same instances that the
        // other providers in this scope get.
        return new ConnectionInteractorImpl(networkManager.flatMap(carbonNetworkManager -> Single.just(carbonNetworkManager.getConnectionService())), meetingInteractor, realTimeManager, true);
    }

    @Inject
    @Provides
    @HomeControllerScope
    EventInteractor provideEventInteractor(SessionManager sessionManager, RealmInteractor realmInteractor, Single<CarbonNetworkManager> network, RealTimeManager realTimeManager, CarbonReviewManager carbonReviewManager, CarbonTelemetryListener telemetryListener, AttendeeHolderInteractor holderInteractor) {
        // Takes two services from one Single: the event service and the announcement GraphQL
        // service. Each has its own flatMap, so each is resolved on its own subscription.
        return new EventInteractorImpl(sessionManager, realmInteractor, network.flatMap(manager -> Single.just(manager.getEventService())), realTimeManager, carbonReviewManager, telemetryListener, holderInteractor, network.flatMap(manager -> Single.just(manager.getAnnouncementGraphQlService())), true);
    }

    /**
     * Unscoped, so each injection creates a new presenter, while the scoped interactors passed in
     * are shared.
     */
    @Inject
    @Provides
    HomeActivityPresenter provideHomeActivityPresenter(EventInteractor eventInteractor, UserInteractor userInteractor, FirestoreInteractor firestoreInteractor, CarbonReviewManager carbonReviewManager, SessionManager sessionManager, CarbonTelemetryListener telemetryListener) {
        return new HomeActivityPresenterImpl(eventInteractor, userInteractor, firestoreInteractor, carbonReviewManager, sessionManager, telemetryListener);
    }

    @Provides
    SettingsPresenter provideSettingsPresenter(SessionManager sessionManager, UserInteractor userInteractor, LinkedInAuthInteractor linkedInAuthInteractor, EventInteractor eventInteractor, CarbonReviewManager reviewManager, CarbonTelemetryListener telemetry) {
        return new SettingsPresenterImpl(sessionManager, userInteractor, linkedInAuthInteractor, eventInteractor, reviewManager, telemetry);
    }

    @Inject
    @Provides
    @HomeControllerScope
    ItemInteractor provideItemInteractor(Single<CarbonNetworkManager> networkManager) {
        // Maps each emitted manager to its item service.
        return new ItemInteractorImpl(networkManager.flatMap(carbonNetworkManager -> Single.just(carbonNetworkManager.getItemService())));
    }

    @Inject
    @Provides
    @HomeControllerScope
    MeetingInteractor provideMeetingInteractor(Single<CarbonNetworkManager> networkManager, RealTimeManager realTimeManager) {
        // Shares the scoped RealTimeManager with the connection, event and shake providers.
        return new MeetingInteractorImpl(networkManager.flatMap(network -> Single.just(network.getMeetingService())), realTimeManager, true);
    }

    @Inject
    @Provides
    @HomeControllerScope
    RealTimeManager provideRealTimeManager() {
        // One instance per scope, so every interactor here that takes a RealTimeManager gets this
        // same object.
        return new RealTimeManager(true);
    }

    @Inject
    @Provides
    @HomeControllerScope
    SessionInteractor provideSessionInteractor(Single<CarbonNetworkManager> network, AttendeeHolderInteractor holderInteractor) {
        // Combines the session service with an AttendeeHolderInteractor, which is not provided by
        // this module.
        return new SessionInteractorImpl(network.flatMap(carbonNetworkManager -> Single.just(carbonNetworkManager.getSessionService())), holderInteractor);
    }

    @Inject
    @Provides
    ShakeInteractor provideShakeInteractor(EventInteractor eventInteractor, RealTimeManager realTimeManager) {
        // Built from the event interactor and the real-time manager rather than a network service.
        // It is unscoped, so each injection gets a new one, although both of its dependencies are
        // shared.
        return new ShakeInteractorImpl(eventInteractor, realTimeManager);
    }

    @Inject
    @Provides
    @HomeControllerScope
    VideoChatInteractor provideVideoChatInteractor(Single<CarbonNetworkManager> networkManager) {
        // Maps each emitted manager to its video chat service.
        return new VideoChatInteractorImpl(networkManager.flatMap(carbonNetworkManager -> Single.just(carbonNetworkManager.getVideoChatService())));
    }

    @Inject
    @Provides
    @HomeControllerScope
    WallInteractor provideWallInteractor(Single<CarbonNetworkManager> networkManager) {
        // Maps each emitted manager to its wall service, like the other service-backed
        // interactors.
        return new WallInteractorImpl(networkManager.flatMap(carbonNetworkManager -> Single.just(carbonNetworkManager.getWallService())));
    }
}
