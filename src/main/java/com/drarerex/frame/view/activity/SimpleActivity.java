package com.drarerex.frame.view.activity;

/**
 * An activity without a presenter of its own: its view is itself.
 */
public abstract class SimpleActivity<V extends BaseActivityView, P> extends BaseActivity<V, P> {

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
