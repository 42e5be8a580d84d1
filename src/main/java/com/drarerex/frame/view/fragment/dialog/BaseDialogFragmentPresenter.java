/*
 * Dialog presenter type, generic over its view, adding no members.
 */
package com.drarerex.frame.view.fragment.dialog;

import com.drarerex.frame.view.base.BasePresenter;
import com.drarerex.frame.view.base.BaseView;

public interface BaseDialogFragmentPresenter<V extends BaseView> extends BasePresenter {
}
