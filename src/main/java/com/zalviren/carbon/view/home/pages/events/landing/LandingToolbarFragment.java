package com.zalviren.carbon.view.home.pages.events.landing;

import com.zalviren.carbon.R;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragment;
import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentView;

/**
 * A screen the event landing opens over itself: a back arrow, and back (the arrow or the device's)
 * removes it while the landing stays. Each screen injects itself through the landing's sub-component.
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
