/*
 * Extends BaseView with fragment calls for going back, back-stack limits, menu visibility and
 * resuming on return.
 */
package com.drarerex.frame.view.fragment;

import com.drarerex.frame.view.base.BaseView;

public interface BaseFragmentView extends BaseView {

    void activityBackPress();

    int initBackStackCountLimitOnBackPress();

    boolean isInsider();

    void onResumeOnReturn();

    void setMenuVisibility(boolean menuVisible);
}
