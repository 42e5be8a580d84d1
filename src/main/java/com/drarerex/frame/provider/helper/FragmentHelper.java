package com.drarerex.frame.provider.helper;

import com.drarerex.frame.view.fragment.BaseFragment;

public final class FragmentHelper {

    private FragmentHelper() {
    }

    /** True when the fragment handled back itself, e.g. by popping a child fragment. */
    public static boolean handleBackPressed(BaseFragment<?, ?> fragment) {
        return fragment != null && fragment.isAdded() && fragment.onBackPressed();
    }
}
