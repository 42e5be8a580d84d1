/*
 * Presenter contract for the rating form: two updateRate overloads submit a rating for a session
 * or for an item, while attachView and detachView bracket the period in which updates may be
 * issued.
 */
package com.zalviren.carbon.view.rating;

import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.RatingDetailItem;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.view.rating.base.BaseRatingDetailPresenter;
import com.drarerex.frame.view.base.BaseView;

import io.reactivex.disposables.CompositeDisposable;

public interface RatingDetailFragmentPresenter extends BaseRatingDetailPresenter<RatingDetailFragmentView> {
  @Override
  void activityBackPressDelayed();

  void updateRate(Session session, RatingDetailItem ratingDetailItem);

  void updateRate(Item item, RatingDetailItem ratingDetailItem);

  @Override
  void attachView(BaseView view, CompositeDisposable compositeDisposable);

  @Override
  void detachView(boolean retainInstance);
}
