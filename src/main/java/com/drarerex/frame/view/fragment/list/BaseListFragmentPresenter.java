/*
 * Paging contract that the list fragment calls when scrolling reaches the end.
 */
package com.drarerex.frame.view.fragment.list;

import com.drarerex.frame.view.fragment.BaseFragmentPresenter;

public interface BaseListFragmentPresenter extends BaseFragmentPresenter {

    void loadMore();

    boolean isMoreDataFinished();
}
