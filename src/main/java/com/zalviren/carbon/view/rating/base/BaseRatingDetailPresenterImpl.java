/*
 * Generic presenter base for rating detail screens; it holds no code of its own.
 */
package com.zalviren.carbon.view.rating.base;

import com.drarerex.frame.view.fragment.BaseFragmentPresenterImpl;

public class BaseRatingDetailPresenterImpl<V extends BaseRatingDetailView> extends BaseFragmentPresenterImpl<V>
        implements BaseRatingDetailPresenter<V> {
}
