/*
 * Fragment view type for toolbar screens; declares nothing beyond BaseFragmentView.
 */
package com.drarerex.frame.view.fragment.toolbar;

import com.drarerex.frame.view.fragment.BaseFragmentView;

public interface BaseToolbarFragmentView extends BaseFragmentView {
}
