/*
 * Calls a rating detail presenter makes on its view: go back, or show a toast from a string
 * resource.
 */
package com.zalviren.carbon.view.rating.base;

import androidx.annotation.StringRes;

import com.drarerex.frame.view.fragment.BaseFragmentView;

public interface BaseRatingDetailView extends BaseFragmentView {

    void onBackClick();

    void showToast(@StringRes int stringRes);
}
