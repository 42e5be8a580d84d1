package com.zalviren.carbon.view.home.pages.events.landing;

import com.zalviren.carbon.R;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

/**
 * A screen the event landing opens over itself (custom list, custom detail, map list): a back
 * arrow that pops the activity's back stack while it holds an entry, else closes the activity.
 * Each screen injects itself through the landing's sub-component.
 */
public abstract class LandingToolbarFragment<V extends BaseToolbarFragmentView, P> extends BaseToolbarFragment<V, P> {

    @Override
    protected int initNavigationIconRes() {
        return R.drawable.ic_arrow_back;
    }

    @Override
    public void onNavigationClick() {
        activityBackPress();
    }

    @Override
    public int initBackStackCountLimitOnBackPress() {
        return 1;
    }
}
