/*
 * Base presenter that keeps a reference to its screen and to the disposable container it was
 * given, and registers itself on one event bus shared by all presenters. attachView takes the
 * screen's container when one is passed, so subscriptions added through addDisposable are cleared
 * by detachView. detachView keeps the view only when retainInstance is true, which BaseActivity
 * passes during a configuration change.
 */
package com.drarerex.frame.view.base;

import com.drarerex.frame.provider.event.EventBusManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Holds the attached view and the presenter's subscriptions. While attached, the presenter is
 * registered on the event bus, so its @Subscribe methods receive events.
 */
public class BasePresenterImpl<V extends Object & BaseView> implements BasePresenter {

    protected static EventBusManager eventBusManager = EventBusManager.getInstance();

    protected final String TAG = getClass().getSimpleName();

    protected V view;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public static EventBusManager getEventBusManager() {
        return eventBusManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attachView(BaseView view, CompositeDisposable compositeDisposable) {
        attachView((V) view, compositeDisposable);
    }

    public void attachView(V view, CompositeDisposable compositeDisposable) {
        this.view = view;
        if (compositeDisposable != null) {
            this.compositeDisposable = compositeDisposable;
        }
        // Unregistering first means that a repeat call, such as the one from BaseFragment.onRetry,
        // drops the earlier registration before registering again.
        eventBusManager.unregister(this);
        eventBusManager.register(this);
    }

    @Override
    public void detachView(boolean retainInstance) {
        eventBusManager.unregister(this);
        compositeDisposable.clear();
        if (!retainInstance) {
            view = null;
        }
    }

    protected void addDisposable(Disposable disposable) {
        if (disposable != null) {
            compositeDisposable.add(disposable);
        }
    }
}
