/*
 * Binds each of the four event-list presenter interfaces, for the community, featured, my-events
 * and past-events lists, to its Impl class, handing every Impl the EventInteractor that the
 * enclosing graph provides.
 */
package com.zalviren.carbon.dagger.controller.home.events.preview;

import com.zalviren.carbon.provider.network.interactor.event.EventInteractor;
import com.zalviren.carbon.view.home.pages.events.list.community.CommunityListPresenter;
import com.zalviren.carbon.view.home.pages.events.list.community.CommunityListPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.list.featured.FeaturedEventListPresenter;
import com.zalviren.carbon.view.home.pages.events.list.featured.FeaturedEventListPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.list.my.MyEventListPresenter;
import com.zalviren.carbon.view.home.pages.events.list.my.MyEventListPresenterImpl;
import com.zalviren.carbon.view.home.pages.events.list.past.PastEventListPresenter;
import com.zalviren.carbon.view.home.pages.events.list.past.PastEventListPresenterImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class EventsModule {

    /**
     * Not scoped, so each injection builds a fresh presenter; two fragments, or one fragment
     * injected again after re-creation, never share one presenter's state.
     */
    @Provides
    CommunityListPresenter provideCommunityListPresenter(EventInteractor eventInteractor) {
        return new CommunityListPresenterImpl(eventInteractor);
    }

    @Provides
    FeaturedEventListPresenter provideFeaturedEventListPresenter(EventInteractor eventInteractor) {
        return new FeaturedEventListPresenterImpl(eventInteractor);
    }

    @Provides
    MyEventListPresenter provideMyEventListPresenter(EventInteractor eventInteractor) {
        return new MyEventListPresenterImpl(eventInteractor);
    }

    /**
     * Same pattern as the methods above; EventInteractor must be bound somewhere up the graph or
     * Dagger fails at compile time.
     */
    @Provides
    PastEventListPresenter providePastEventListPresenter(EventInteractor eventInteractor) {
        return new PastEventListPresenterImpl(eventInteractor);
    }
}
