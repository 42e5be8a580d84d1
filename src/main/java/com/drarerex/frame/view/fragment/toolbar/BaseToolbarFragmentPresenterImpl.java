/*
 * Toolbar presenter base class that only narrows the view type.
 */
package com.drarerex.frame.view.fragment.toolbar;

import com.drarerex.frame.view.fragment.BaseFragmentPresenterImpl;

public class BaseToolbarFragmentPresenterImpl<V extends Object & BaseToolbarFragmentView> extends BaseFragmentPresenterImpl<V> {
}
