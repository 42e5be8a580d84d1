/*
 * Fills RatingDetailFragment's @Inject members, using RatingModule's presenter binding and
 * whatever the parent graph provides.
 */
package com.zalviren.carbon.dagger.controller.home.rating;

import com.zalviren.carbon.view.rating.RatingDetailFragment;

import dagger.Subcomponent;

@Subcomponent(modules = RatingModule.class)
public interface RatingDetailSubComponent {

    void inject(RatingDetailFragment ratingDetailFragment);
}
