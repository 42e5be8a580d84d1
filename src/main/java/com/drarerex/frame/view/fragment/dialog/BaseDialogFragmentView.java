/*
 * Dialog view type that adds nothing beyond BaseView.
 */
package com.drarerex.frame.view.fragment.dialog;

import com.drarerex.frame.view.base.BaseView;

public interface BaseDialogFragmentView extends BaseView {
}
