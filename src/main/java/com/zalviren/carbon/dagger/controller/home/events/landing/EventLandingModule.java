/*
 * Provides the presenters for the event landing page and for the custom list, custom detail, live
 * stream and map list screens. Each provider is unscoped and returns the interface type, built
 * from bindings of the graph above EventLandingSubComponent, which HomeControllerComponent creates
 * from a passed-in module.
 */
package com.zalviren.carbon.dagger.controller.home.events.landing;

import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.manager.telemetry.CarbonTelemetryListener;
import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.provider.network.interactor.item.ItemInteractor;
import com.zalviren.carbon.view.home.pages.events.customcomponentlist.CustomListToolbarPresenter;
import com.zalviren.carbon.view.home.pages.events.customcomponentlist.CustomListToolbarPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.customdetail.CustomDetailPresenter;
import com.zalviren.carbon.view.home.pages.events.customdetail.CustomDetailPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingPresenter;
import com.zalviren.carbon.view.home.pages.events.landing.EventLandingPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.livestream.LiveStreamDetailToolbarPresenter;
import com.zalviren.carbon.view.home.pages.events.livestream.LiveStreamDetailToolbarPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.map.map_list.MapListToolbarPresenter;
import com.zalviren.carbon.view.home.pages.events.map.map_list.MapListToolbarPresenterImpl;
import com.drarerex.frame.provider.manager.OpenUriProvider;

import dagger.Module;
import dagger.Provides;

@Module
public class EventLandingModule {

    /**
     * The landing presenter is the only one here given CarbonReviewManager, alongside the event
     * interactor, the URI opener and telemetry.
     */
    @Provides
    EventLandingPresenter provideEventLandingPresenter(EventInteractor eventInteractor, CarbonReviewManager reviewManager, OpenUriProvider openUriProvider, CarbonTelemetryListener telemetry) {
        return new EventLandingPresenterImpl(eventInteractor, reviewManager, openUriProvider, telemetry);
    }

    /**
     * The custom detail presenter also needs ItemInteractor, which no other provider in this
     * module uses.
     */
    @Provides
    CustomDetailPresenter provideCustomDetailPresenter(EventInteractor eventInteractor, ItemInteractor itemInteractor) {
        return new CustomDetailPresenterImpl(eventInteractor, itemInteractor);
    }

    /**
     * The live stream presenter takes no EventInteractor, only the URI opener and telemetry.
     */
    @Provides
    LiveStreamDetailToolbarPresenter provideLiveStreamDetailToolbarPresenter(OpenUriProvider openUriProvider, CarbonTelemetryListener telemetry) {
        return new LiveStreamDetailToolbarPresenterImpl(openUriProvider, telemetry);
    }

    /**
     * The custom list and map list presenters each depend only on EventInteractor.
     */
    @Provides
    CustomListToolbarPresenter provideCustomListToolbarPresenter(EventInteractor eventInteractor) {
        return new CustomListToolbarPresenterImpl(eventInteractor);
    }

    @Provides
    MapListToolbarPresenter provideMapListToolbarPresenter(EventInteractor eventInteractor) {
        return new MapListToolbarPresenterImpl(eventInteractor);
    }
}
