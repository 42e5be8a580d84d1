/*
 * Links the rating fragment's inflated layout to its widget fields and click handlers. The
 * constructor looks up each required view by id, stores it in the fragment's protected fields, and
 * attaches debounced click listeners that call onSubmitClick and onBackClick. unbind reverses all
 * of it: it nulls the fragment's fields and removes both listeners. The constructor needs the
 * inflated layout as source, and unbind may run only once per binding.
 */
package com.zalviren.carbon.view.rating.base;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalviren.carbon.R;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class BaseRatingDetailFragment_ViewBinding implements Unbinder {
    private BaseRatingDetailFragment target;

    /**
     * These two clickable views are kept so that unbind can remove their listeners.
     */
    private View view2131886958;
    private View view2131886915;

    @UiThread
    public BaseRatingDetailFragment_ViewBinding(final BaseRatingDetailFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws when the id is absent or the view has a different type.
        // The quoted text names the field in that error.
        target.ratingBar = Utils.findRequiredViewAsType(source, R.id.rating_bar, "field 'ratingBar'", MaterialRatingBar.class);
        target.linearReview = Utils.findRequiredViewAsType(source, R.id.linear_review, "field 'linearReview'", LinearLayout.class);
        target.editReview = Utils.findRequiredViewAsType(source, R.id.edit_review, "field 'editReview'", EditText.class);
        target.linearRateAnonymously = Utils.findRequiredViewAsType(source, R.id.linear_rate_anonymously, "field 'linearRateAnonymously'", LinearLayout.class);
        target.switchRateAnonymously = Utils.findRequiredViewAsType(source, R.id.switch_rate_anonymously, "field 'switchRateAnonymously'", Switch.class);
        target.multiStateFrameLayout = Utils.findRequiredViewAsType(source, R.id.multiStateFrameLayout_rating_detail, "field 'multiStateFrameLayout'", MultiStateFrameLayout.class);
        // text_submit is looked up once. It is then used both as the textSubmit field, after a
        // cast to TextView, and as the submit click target.
        view = Utils.findRequiredView(source, R.id.text_submit, "field 'textSubmit' and method 'onSubmitClick'");
        target.textSubmit = Utils.castView(view, R.id.text_submit, "field 'textSubmit'", TextView.class);
        view2131886958 = view;
        // DebouncingOnClickListener ignores clicks that come too soon after one it accepted, so a
        // quick double tap calls onSubmitClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onSubmitClick();
            }
        });
        // The back view gets only a listener; no fragment field holds it.
        view = Utils.findRequiredView(source, R.id.text_back, "method 'onBackClick'");
        view2131886915 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onBackClick();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        BaseRatingDetailFragment target = this.target;
        // A second unbind throws here instead of clearing fields that are already null. The target
        // is detached before the fields are cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ratingBar = null;
        target.linearReview = null;
        target.editReview = null;
        target.linearRateAnonymously = null;
        target.switchRateAnonymously = null;
        target.multiStateFrameLayout = null;
        target.textSubmit = null;

        // Removing the listeners stops the views from keeping the fragment reachable through the
        // click closures.
        view2131886958.setOnClickListener(null);
        view2131886958 = null;
        view2131886915.setOnClickListener(null);
        view2131886915 = null;
    }
}
