package com.drarerex.frame.view.fragment.dialog;

import com.drarerex.frame.view.base.BaseView;

/**
 * A dialog without a presenter of its own: its view is itself.
 */
public abstract class SimpleDialogFragment<V extends BaseView, P> extends BaseDialogFragment<V, P> {

    @Override
    protected P initPresenter() {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected V initBaseView() {
        return (V) this;
    }
}
