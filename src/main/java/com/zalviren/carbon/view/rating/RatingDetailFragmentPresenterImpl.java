/*
 * Sends a filled RatingDetailItem to the session or item interactor. On success it counts
 * five-star ratings for the review manager, posts an update event with the returned entity, shows
 * a success toast and closes the screen. A Realm instance opened in attachView and closed in
 * detachView is what the session overload reads its component through, so that call belongs
 * between the two. Subscriptions join the presenter's disposables and are observed on the main
 * thread.
 */
package com.zalviren.carbon.view.rating;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.RatingDetailItem;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.event.UpdateListItemEvent;
import com.zalviren.carbon.model.event.UpdateSessionEvent;
import com.zalviren.carbon.provider.manager.review.CarbonReviewManager;
import com.zalviren.carbon.provider.network.interactor.item.ItemInteractor;
import com.zalviren.carbon.provider.network.interactor.session.SessionInteractor;
import com.zalviren.carbon.view.rating.base.BaseRatingDetailPresenterImpl;
import com.drarerex.frame.provider.widget.WorkerDisposableSingleObserver;
import com.drarerex.frame.view.base.BasePresenterImpl;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.realm.Realm;

public class RatingDetailFragmentPresenterImpl extends BaseRatingDetailPresenterImpl<RatingDetailFragmentView> implements RatingDetailFragmentPresenter {

  private final SessionInteractor sessionInteractor;
  private final ItemInteractor itemInteractor;
  private final CarbonReviewManager reviewManager;
  private Realm realm;

  public RatingDetailFragmentPresenterImpl(SessionInteractor sessionInteractor, ItemInteractor itemInteractor, CarbonReviewManager reviewManager) {
    this.sessionInteractor = sessionInteractor;
    this.itemInteractor = itemInteractor;
    this.reviewManager = reviewManager;
  }

  /**
   * Only an exact 5.0 counts; 4.5 or 4.99 leave the count unchanged.
   */
  private void checkFullStarRatingCount(RatingDetailItem ratingDetailItem) {
    if (5.f == ratingDetailItem.getUserRating()) {
      reviewManager.increaseFullStarRatingCount();
    }
  }

  private void successAction() {
    view.showToast(R.string.rate_success_message);
    view.onBackClick();
  }

  @Override
  public void attachView(final RatingDetailFragmentView ratingDetailFragmentView, CompositeDisposable compositeDisposable) {
    // Opened before super.attachView, so the instance already exists once the view is attached.
    realm = Realm.getDefaultInstance();
    super.attachView(ratingDetailFragmentView, compositeDisposable);
  }

  @Override
  public void detachView(boolean retainInstance) {
    // The guard lets detachView run without a prior attachView or a second time, and clearing the
    // field keeps the closed instance from being reused.
    if (realm != null && !realm.isClosed()) {
      realm.close();
    }
    realm = null;
    super.detachView(retainInstance);
  }

  @Override
  public void updateRate(Session session, RatingDetailItem ratingDetailItem) {
    // Unlike the item overload, the component is resolved through the presenter's Realm; if it is
    // null, no request is made and the view gets no response.
    final Component component = session.getComponent(realm);
    if (component != null) {
      addDisposable(sessionInteractor.updateRate(component.getEventId(), component.getId(), session.getId(), ratingDetailItem).observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(new WorkerDisposableSingleObserver<Session>(view, true) {
            @Override
            public void onSuccess(Session updatedSession) {
              // Base observer handling runs first, then the full-star count, then the event
              // carrying the server's updated session, and last the toast and back navigation.
              super.onSuccess(updatedSession);
              RatingDetailFragmentPresenterImpl.this.checkFullStarRatingCount(ratingDetailItem);
              BasePresenterImpl.eventBusManager.post(new UpdateSessionEvent(updatedSession));
              RatingDetailFragmentPresenterImpl.this.successAction();
            }
          }));
    }
  }

  @Override
  public void updateRate(Item item, RatingDetailItem ratingDetailItem) {
    // The component is read straight from the item; a null component skips the request with no
    // response to the view.
    final Component component = item.getComponent();
    if (component != null) {
      addDisposable(itemInteractor.updateRate(component.getEventId(), component.getId(), item.getId(), ratingDetailItem).observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(new WorkerDisposableSingleObserver<Item>(view, true) {
            @Override
            public void onSuccess(Item updatedItem) {
              super.onSuccess(updatedItem);
              RatingDetailFragmentPresenterImpl.this.checkFullStarRatingCount(ratingDetailItem);
              BasePresenterImpl.eventBusManager.post(new UpdateListItemEvent(updatedItem));
              RatingDetailFragmentPresenterImpl.this.successAction();
            }
          }));
    }
  }

}
