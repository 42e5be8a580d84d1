/*
 * Presenter contract for activity screens, adding nothing to BasePresenter.
 */
package com.drarerex.frame.view.activity;

import com.drarerex.frame.view.base.BasePresenter;

public interface BaseActivityPresenter<V extends BaseActivityView> extends BasePresenter {
}
