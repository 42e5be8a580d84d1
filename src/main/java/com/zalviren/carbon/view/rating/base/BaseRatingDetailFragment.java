/*
 * Shows a rating screen for one RatingDetailItem and hands the user's answer back through a
 * callback. Builder.build passes the item and the callback to the fragment before it is shown.
 * onViewCreated copies the item into the rating bar, review field and anonymous switch, or leaves
 * at once when there is no item. On submit the widget values are written back into that same item,
 * the callback receives it, and the screen exits through onBackClick. Subclasses supply the
 * concrete view, presenter and builder types, and the generated view binding fills the widget
 * fields.
 */
package com.zalviren.carbon.view.rating.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;


import com.zalviren.carbon.R;
import com.zalviren.carbon.model.entity.RatingDetailItem;
import com.drarerex.frame.provider.helper.Logger;
import com.drarerex.frame.provider.utils.KeyboardUtils;
import com.drarerex.frame.provider.utils.TextUtilsFrame;
import com.drarerex.frame.provider.widget.OnAsyncSetter;
import com.drarerex.frame.view.fragment.BaseFragment;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public abstract class BaseRatingDetailFragment<BaseRatingDetailViewT extends BaseRatingDetailView,
        BaseRatingDetailPresenterT extends BaseRatingDetailPresenter<BaseRatingDetailViewT>>
        extends BaseFragment<BaseRatingDetailViewT, BaseRatingDetailPresenterT>
        implements BaseRatingDetailView {
    /**
     * Submission is refused below this value. Because the submit button is enabled for any rating
     * above 0, a rating of 0.5 enables the button but is still rejected here.
     */
    protected static final float MIN_RATING = 1f;
    /**
     * This object is shared with whoever built the fragment, because submit writes the new values
     * into it in place. When it is null, onViewCreated leaves the screen.
     */
    protected RatingDetailItem ratingDetailItem;
    /**
     * This callback is optional. When it is null, submit skips validation and writing and only
     * exits.
     */
    private OnAsyncSetter<RatingDetailItem> onAsyncSetter;
    protected MaterialRatingBar ratingBar;
    protected LinearLayout linearReview;
    protected EditText editReview;
    protected LinearLayout linearRateAnonymously;
    protected Switch switchRateAnonymously;
    protected MultiStateFrameLayout multiStateFrameLayout;
    protected TextView textSubmit;

    /**
     * Builder.build calls this before the view exists, which onViewCreated depends on.
     */
    protected void setRatingDetailItem(RatingDetailItem ratingDetailItem) {
        this.ratingDetailItem = ratingDetailItem;
    }

    protected void setOnAsyncSetter(OnAsyncSetter<RatingDetailItem> onAsyncSetter) {
        this.onAsyncSetter = onAsyncSetter;
    }

    @Override
    protected int initLayoutId() {
        return R.layout.fragment_rating_detail;
    }

    @Override
    protected MultiStateFrameLayout initMultiStateLayout() {
        // Returns the field as it currently stands; only the view binding assigns it.
        return multiStateFrameLayout;
    }

    /**
     * Every exit path calls KeyboardUtils.hideKeyboard with the base activity first. The exit paths are back,
     * submit and view teardown.
     */
    @Override
    public void onBackClick() {
        Logger.debug(TAG, "onBackClick() called");
        KeyboardUtils.hideKeyboard(getBaseActivity());
        activityBackPress();
    }

    /**
     * Every path hides the keyboard. Only a callback-present rating below MIN_RATING returns early
     * and keeps the screen open; all other paths end in onBackClick. For example, a rating of 3
     * with the switch on and the text "good" stores 3, true and "good" in the item, fires the
     * callback, then exits.
     */
    protected void onSubmitClick() {
        Logger.debug(TAG, "onSubmitClick() called");
        KeyboardUtils.hideKeyboard(getBaseActivity());

        if (onAsyncSetter != null) {
            if (ratingBar.getRating() < MIN_RATING) {
                showSnackbarError(R.string.rate_min_error);
                return;
            }

            // The setters run on the builder's object, so the caller's reference sees these values
            // without a copy.
            ratingDetailItem.setUserRating(ratingBar.getRating());
            ratingDetailItem.setRateAnonymously(switchRateAnonymously.isChecked());
            ratingDetailItem.setUserReview(editReview.getText().toString());

            onAsyncSetter.onObjectResult(ratingDetailItem);
        }

        onBackClick();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (ratingDetailItem != null) {
            // The bar starts from the stored rating. The submit button is enabled only above 0,
            // and the listener below keeps it in step while the user changes the rating.
            ratingBar.setRating(ratingDetailItem.getUserRating());

            float rating = ratingBar.getRating();

            textSubmit.setEnabled(rating > 0);

            ratingBar.setOnRatingChangeListener(new MaterialRatingBar.OnRatingChangeListener() {
                @Override
                public void onRatingChanged(MaterialRatingBar ratingBar, float rating) {
                    textSubmit.setEnabled(rating > 0);
                }
            });

            // The review block shows only when reviews are enabled. The switch also needs
            // isRateAnonymouslyEnabled; only the switch's visibility is set, not that of
            // linearRateAnonymously.
            boolean reviewEnabled = ratingDetailItem.isReviewEnabled();
            linearReview.setVisibility(reviewEnabled ? View.VISIBLE : View.GONE);
            switchRateAnonymously.setVisibility((reviewEnabled && ratingDetailItem.isRateAnonymouslyEnabled()) ? View.VISIBLE : View.GONE);

            if (reviewEnabled) {
                String userReview = ratingDetailItem.getUserReview();
                // The stored review is put into the field only when TextUtilsFrame.isNotEmpty accepts it.
                // Otherwise setText is skipped.
                if (TextUtilsFrame.isNotEmpty(userReview)) {
                    editReview.setText(userReview);
                }

                // When reviews are off, the switch keeps its layout state, yet onSubmitClick still
                // reads it into the item.
                switchRateAnonymously.setChecked(ratingDetailItem.isRateAnonymously());
            }
        } else {
            // With no item there is nothing to show, so the screen is left straight away.
            onBackClick();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        KeyboardUtils.hideKeyboard(getBaseActivity());
    }

    /**
     * Chooses resize when isFit is true and pan otherwise. It does nothing when there is no
     * activity, when the activity is finishing, or when it has no window.
     */
    private void makeWindowFit(boolean isFit) {
        Activity activity = getBaseActivity();
        if (activity == null || activity.isFinishing()) return;

        Window window = activity.getWindow();
        if (window == null) return;

        window.setSoftInputMode(isFit ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Collects the item and the callback for build(). The unchecked BuilderType casts let chained
     * calls keep the subclass builder's type.
     */
    public abstract static class Builder<BuilderType extends Builder,
            BaseRatingDetailFragmentT extends BaseRatingDetailFragment>
            extends BaseFragment.CoreBuilder<BuilderType, BaseRatingDetailFragmentT> {
        private RatingDetailItem ratingDetailItem;
        private OnAsyncSetter<RatingDetailItem> onAsyncSetter;

        public BuilderType ratingDetailItem(RatingDetailItem ratingDetailItem) {
            this.ratingDetailItem = ratingDetailItem;
            return (BuilderType) this;
        }

        public BuilderType onAsyncSetter(OnAsyncSetter<RatingDetailItem> onAsyncSetter) {
            this.onAsyncSetter = onAsyncSetter;
            return (BuilderType) this;
        }

        @Override
        public BaseRatingDetailFragmentT build() {
            // The core builder creates the fragment. The setters run afterwards, so both values
            // are in place before the fragment's view is created, provided the fragment is shown
            // after build returns.
            BaseRatingDetailFragmentT ratingDetailFragment = super.build();
            ratingDetailFragment.setRatingDetailItem(ratingDetailItem);
            ratingDetailFragment.setOnAsyncSetter(onAsyncSetter);

            return ratingDetailFragment;
        }
    }
}
