package com.drarerex.frame.view.fragment.list;

import com.drarerex.frame.view.fragment.BaseFragmentView;

import java.util.ArrayList;

public interface BaseListFragmentView<T> extends BaseFragmentView {

    /** Adds items to those shown. */
    void addItemList(ArrayList<T> items);

    /** Shows exactly these items. */
    void fillItemList(ArrayList<T> items);
}
