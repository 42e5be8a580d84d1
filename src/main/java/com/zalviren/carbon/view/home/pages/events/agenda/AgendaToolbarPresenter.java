/*
 * Presenter contract for the agenda toolbar: attach with a view and a disposable container, load a
 * component by id in a given time zone, a delayed back press, and detach.
 */
package com.zalviren.carbon.view.home.pages.events.agenda;

import com.drarerex.frame.view.fragment.toolbar.BaseToolbarFragmentPresenter;

import io.reactivex.disposables.CompositeDisposable;

public interface AgendaToolbarPresenter extends BaseToolbarFragmentPresenter<AgendaToolbarView> {

    void executeComponent(long compId, String zoneId);

    void activityBackPressDelayed();

    void attachView(AgendaToolbarView baseView, CompositeDisposable compositeDisposable);

    @Override
    void detachView(boolean isFromConfigChanges);

}
