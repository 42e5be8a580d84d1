/*
 * Rating form that copies the widget values into the RatingDetailItem and submits them through the
 * injected presenter. The Builder hands the session, item and optional Dagger component to the
 * fragment through setters once the base builder has created it. initDagger builds a rating
 * subcomponent from that component and injects presenter, which initPresenter returns to the base
 * class. On submit the session is used if present, otherwise the item.
 */
package com.zalviren.carbon.view.rating;

import com.zalviren.carbon.R;
import com.zalviren.carbon.dagger.controller.home.HomeControllerComponent;
import com.zalviren.carbon.dagger.controller.home.rating.RatingModule;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.view.home.HomeActivity;
import com.zalviren.carbon.view.rating.base.BaseRatingDetailFragment;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.KeyboardUtils;

import javax.inject.Inject;

public class RatingDetailFragment extends BaseRatingDetailFragment<RatingDetailFragmentView, RatingDetailFragmentPresenter> implements RatingDetailFragmentView {

  private Item item;
  private Session session;
  private HomeControllerComponent homeControllerComponent;

  @Inject
  protected RatingDetailFragmentPresenter presenter;

  /**
   * Lazily uses the component given by the Builder, falls back to HomeActivity's static component
   * when none was given, and caches the result.
   */
  protected HomeControllerComponent getHomeControllerComponent() {
    if (homeControllerComponent == null) {
      homeControllerComponent = HomeActivity.getHomeControllerComponent();
    }
    return homeControllerComponent;
  }

  @Override
  protected void initDagger() {
    super.initDagger();
    getHomeControllerComponent()
        .createRatingDetailSubComponent(new RatingModule())
        .inject(this);
  }

  @Override
  protected void onSubmitClick() {
    Logger.debug(TAG, "onSubmitClick() called");
    KeyboardUtils.hideKeyboard(getBaseActivity());
    // Ratings below 1 are rejected, e.g. 0.5 or an untouched bar at 0, and nothing is sent.
    if (ratingBar.getRating() < 1) {
      showSnackbarError(R.string.rate_min_error);
      KeyboardUtils.hideKeyboard(getBaseActivity());
      return;
    }
    // Overwrites the values loaded by the activity with the current widget state, so the request
    // carries the edited rating, anonymity flag and review text.
    ratingDetailItem.setUserRating(ratingBar.getRating());
    ratingDetailItem.setRateAnonymously(switchRateAnonymously.isChecked());
    ratingDetailItem.setUserReview(editReview.getText().toString());

    // The session takes precedence, matching the activity's lookup order; with neither record, a
    // retry message shows and the screen closes.
    if (session != null) {
      presenter.updateRate(session, ratingDetailItem);
    } else if (item != null) {
      presenter.updateRate(item, ratingDetailItem);
    } else {
      showToast(R.string.please_try_again);
      onBackClick();
    }
  }

  protected void setHomeControllerComponent(HomeControllerComponent homeControllerComponent) {
    this.homeControllerComponent = homeControllerComponent;
  }

  protected void setItem(Item item) {
    this.item = item;
  }

  protected void setSession(Session session) {
    this.session = session;
  }

  @Override
  protected RatingDetailFragmentPresenter initPresenter() {
    return presenter;
  }

  @Override
  protected RatingDetailFragmentView initBaseView() {
    return this;
  }

  public static class Builder extends BaseRatingDetailFragment.Builder<Builder, RatingDetailFragment> {
    private Item item;
    private Session session;
    private HomeControllerComponent homeControllerComponent;

    public Builder homeControllerComponent(HomeControllerComponent homeControllerComponent) {
      this.homeControllerComponent = homeControllerComponent;
      return this;
    }

    @Override
    protected Class<RatingDetailFragment> initClass() {
      return RatingDetailFragment.class;
    }

    public Builder item(Item item) {
      this.item = item;
      return this;
    }

    public Builder session(Session session) {
      this.session = session;
      return this;
    }

    @Override
    public RatingDetailFragment build() {
      RatingDetailFragment fragment = super.build();
      fragment.setHomeControllerComponent(homeControllerComponent);
      fragment.setSession(session);
      fragment.setItem(item);
      return fragment;
    }
  }
}
