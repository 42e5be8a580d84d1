/*
 * Builds the rating detail presenter from three parent-graph services: the session and item
 * interactors and the review manager.
 */
package com.zalviren.carbon.dagger.controller.home.rating;

import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.network.interactor.item.ItemInteractor;
import com.zalviren.carbon.provider.network.interactor.session.SessionInteractor;
import com.zalviren.carbon.view.rating.RatingDetailFragmentPresenter;
import com.zalviren.carbon.view.rating.RatingDetailFragmentPresenterImpl;

import dagger.Module;
import dagger.Provides;

@Module
public class RatingModule {

    /**
     * Unscoped, so each injection gets a new presenter; all three arguments must be bound higher
     * up in the graph, or Dagger fails at compile time.
     */
    @Provides
    RatingDetailFragmentPresenter provideRatingDetailFragmentPresenter(SessionInteractor sessionInteractor, ItemInteractor itemInteractor, CarbonReviewManager reviewManager) {
        return new RatingDetailFragmentPresenterImpl(sessionInteractor, itemInteractor, reviewManager);
    }
}
