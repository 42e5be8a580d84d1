/*
 * Hosts the rating screen for either a session or an item. The Builder puts both ids into the
 * launch intent, and initExtras reads them back with -1 meaning absent. onActivityCreated then
 * looks the records up in the default Realm and uses the record's component to fill a
 * RatingDetailItem with the allowed review options. When an exchange record exists, it also copies
 * in the user's earlier rating, review and anonymity choice. That item, plus the looked-up session
 * and item, goes to RatingDetailFragment; when nothing usable is found, the activity finishes
 * instead.
 */
package com.zalviren.carbon.view.rating;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.Component;
import com.zalviren.carbon.model.entity.Item;
import com.zalviren.carbon.model.entity.ItemExchange;
import com.zalviren.carbon.model.entity.RatingDetailItem;
import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.model.entity.SessionExchange;
import com.zalviren.carbon.provider.manager.realm.RealmInteractorImpl;
import com.drarerex.frame.view.activity.BaseActivity;
import com.drarerex.frame.view.activity.BaseActivityPresenter;
import com.drarerex.frame.view.activity.BaseActivityView;
import com.drarerex.frame.view.activity.SimpleActivity;

import io.realm.Realm;

public class RatingDetailActivity extends SimpleActivity<BaseActivityView, BaseActivityPresenter<BaseActivityView>> {

  /**
   * Id of the item to rate; -1 means not supplied, matching both the Builder default and the
   * getLong fallback.
   */
  private long itemId;
  /**
   * Id of the session to rate; -1 means not supplied, as for itemId.
   */
  private long sessionId;

  @Override
  protected void initExtras(@NonNull Bundle extras) {
    super.initExtras(extras);
    sessionId = extras.getLong("sessionId", -1L);
    itemId = extras.getLong("itemId", -1L);
  }

  @Override
  protected int initLayoutId() {
    return R.layout.activity_rating_detail;
  }

  @Override
  protected void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // At least one id must be supplied, yet both lookups are still made, e.g. sessionId 7 with
    // itemId -1 also queries Item -1; each result is null-checked below.
    if (sessionId > -1L || itemId > -1L) {
      // Try-with-resources closes this Realm instance when the block exits, including through the
      // early return below.
      try (Realm realm = Realm.getDefaultInstance()) {
        final Session session = RealmInteractorImpl.getAndCopyFromRealmById(realm, Session.class, sessionId);
        final Item item = RealmInteractorImpl.getAndCopyFromRealmById(realm, Item.class, itemId);

        RatingDetailItem ratingDetailItem = null;

        // A found session wins over a found item; the item branch runs only when the session
        // lookup gave null.
        if (session != null) {
          final Component component = session.getComponent();

          // Without a component there is nothing telling which options are allowed, so
          // ratingDetailItem stays null and the activity finishes.
          if (component != null) {
            ratingDetailItem = new RatingDetailItem();
            ratingDetailItem.setReviewEnabled(component.isReviewEnabled());
            ratingDetailItem.setRateAnonymouslyEnabled(component.isAnonymousReviewEnabled());

            SessionExchange exchange = session.getSessionExchange();

            // With no exchange record, the user rating, review and anonymity flag are left unset,
            // so the form starts empty.
            if (exchange != null) {
              ratingDetailItem.setUserRating(exchange.getRating());
              ratingDetailItem.setUserReview(exchange.getReview());
              ratingDetailItem.setRateAnonymously(exchange.isRatingAnonymous());
            }
          }
        } else if (item != null) {
          final Component component = item.getComponent();

          if (component != null) {
            ratingDetailItem = new RatingDetailItem();
            ratingDetailItem.setReviewEnabled(component.isReviewEnabled());
            ratingDetailItem.setRateAnonymouslyEnabled(component.isAnonymousReviewEnabled());

            ItemExchange exchange = item.getItemExchange();

            if (exchange != null) {
              ratingDetailItem.setUserRating(exchange.getRating());
              ratingDetailItem.setUserReview(exchange.getReview());
              ratingDetailItem.setRateAnonymously(exchange.isRatingAnonymous());
            }
          }
        }

        if (ratingDetailItem != null) {
          // Both session and item are passed even though only one of them filled the rating data;
          // the fragment again prefers the session when submitting.
          replaceFragment(R.id.frame_rating_detail, new RatingDetailFragment.Builder()
              .ratingDetailItem(ratingDetailItem)
              .item(item)
              .session(session)
              .build());
          // Returning skips finishActivity; every other path (no ids, no records, no component)
          // falls through to it.
          return;
        }
      }
    }

    finishActivity();
  }

  /**
   * Builds the launch intent; a caller normally sets one of sessionId or itemId, and the other
   * stays -1.
   */
  public static class Builder extends BaseActivity.CoreBuilder<Builder, RatingDetailActivity> {
    private long sessionId = -1L;
    private long itemId = -1L;

    @Override
    protected Class<RatingDetailActivity> initClass() {
      return RatingDetailActivity.class;
    }

    @Override
    protected Intent addExtras(Intent intent) {
      intent = super.addExtras(intent);
      intent.putExtra("sessionId", sessionId);
      intent.putExtra("itemId", itemId);
      return intent;
    }

    public Builder itemId(long itemId) {
      this.itemId = itemId;
      return this;
    }

    public Builder sessionId(long sessionId) {
      this.sessionId = sessionId;
      return this;
    }
  }
}
