package com.drarerex.frame.view.fragment.toolbar;

/**
 * A toolbar fragment without a presenter of its own: its view is itself.
 */
public abstract class SimpleToolbarFragment<V extends BaseToolbarFragmentView, P> extends BaseToolbarFragment<V, P>
        implements BaseToolbarFragmentView {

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
