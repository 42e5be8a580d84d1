/*
 * Builds the home screen's Dagger graph under HomeControllerScope from HomeControllerModule plus
 * the provision methods of AppComponent. As a component dependency, only what AppComponent exposes
 * through its methods is visible here. The graph exposes five interactors to code holding the
 * component, injects HomeActivity, and creates the feature subcomponents. Those subcomponents see
 * every binding of this graph, including what AppComponent provides.
 */
package com.zalviren.carbon.dagger.controller.home;

import com.zalviren.carbon.provider.network.interactor.account.AccountInteractor;
import com.zalviren.carbon.provider.network.interactor.attendee.AttendeeInteractor;
import com.zalviren.carbon.provider.network.interactor.connection.ConnectionInteractor;
import com.zalviren.carbon.provider.network.interactor.meeting.MeetingInteractor;
import com.zalviren.carbon.dagger.controller.home.amazonplayer.AmazonPlayerModule;
import com.zalviren.carbon.dagger.controller.home.amazonplayer.AmazonPlayerSubComponent;
import com.zalviren.carbon.dagger.controller.home.chat.ChatModule;
import com.zalviren.carbon.dagger.controller.home.chat.ChatSubComponent;
import com.zalviren.carbon.dagger.controller.home.events.landing.EventLandingModule;
import com.zalviren.carbon.dagger.controller.home.events.landing.EventLandingSubComponent;
import com.zalviren.carbon.dagger.controller.home.events.preview.EventsModule;
import com.zalviren.carbon.dagger.controller.home.events.preview.EventsSubComponent;
import com.zalviren.carbon.dagger.controller.home.rating.RatingDetailSubComponent;
import com.zalviren.carbon.dagger.controller.home.rating.RatingModule;
import com.zalviren.carbon.dagger.controller.home.settings.SettingsSubComponent;
import com.zalviren.carbon.dagger.controller.home.videochat.VideoChatModule;
import com.zalviren.carbon.dagger.controller.home.videochat.VideoChatSubComponent;
import com.zalviren.carbon.dagger.core.AppComponent;
import com.zalviren.carbon.dagger.scope.HomeControllerScope;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.HomeActivity;

import dagger.Component;

/**
 * The home screen's graph. It is a component of its own that depends on AppComponent, because
 * HomeControllerModule binds again, under this scope, types that AppModule also binds.
 */
@HomeControllerScope
@Component(dependencies = AppComponent.class, modules = HomeControllerModule.class)
public interface HomeControllerComponent {

    /**
     * Provision methods make these interactors readable from the component object itself.
     */
    EventInteractor eventInteractor();

    ConnectionInteractor connectionInteractor();

    AttendeeInteractor attendeeInteractor();

    MeetingInteractor meetingInteractor();

    /**
     * Each call creates a new subcomponent instance around the module passed in.
     */
    AmazonPlayerSubComponent createAmazonPlayerSubComponent(AmazonPlayerModule amazonPlayerModule);

    AccountInteractor accountInteractor();

    RatingDetailSubComponent createRatingDetailSubComponent(RatingModule ratingModule);

    EventsSubComponent createEventsSubComponent(EventsModule eventsModule);

    EventLandingSubComponent createEventLandingSubComponent(EventLandingModule eventLandingModule);

    /**
     * Takes no module argument, so Dagger itself must be able to build any module
     * SettingsSubComponent lists.
     */
    SettingsSubComponent createSettingsSubComponent();

    ChatSubComponent createChatSubComponent(ChatModule chatModule);

    VideoChatSubComponent createVideoChatSubComponent(VideoChatModule videoChatModule);

    void inject(HomeActivity homeActivity);
}
