/*
 * Fills RatingDetailFragment's presenter field from a Provider: injectMembers fetches one
 * presenter per call and passes it to the static injectPresenter, which assigns it.
 */
package com.zalviren.carbon.view.rating;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RatingDetailFragment_MembersInjector implements MembersInjector<RatingDetailFragment> {
  private final Provider<RatingDetailFragmentPresenter> presenterProvider;

  public RatingDetailFragment_MembersInjector(Provider<RatingDetailFragmentPresenter> presenterProvider) {
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<RatingDetailFragment> create(Provider<RatingDetailFragmentPresenter> presenterProvider) {
    return new RatingDetailFragment_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(RatingDetailFragment instance) {
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * Assigns the field directly, which works only because presenter is not private and this class
   * shares the fragment's package.
   */
  public static void injectPresenter(RatingDetailFragment instance, RatingDetailFragmentPresenter presenter) {
    instance.presenter = presenter;
  }
}
