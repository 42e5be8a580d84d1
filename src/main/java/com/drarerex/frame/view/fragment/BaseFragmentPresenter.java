/*
 * Fragment presenter type that adds no members to BasePresenter.
 */
package com.drarerex.frame.view.fragment;

import com.drarerex.frame.view.base.BasePresenter;

public interface BaseFragmentPresenter extends BasePresenter {
}
