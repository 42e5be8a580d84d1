/*
 * Restates the base agenda-list presenter's calls for view attach and detach, list set-up, paging,
 * refresh and back press. It adds prepareHeaderManipulation, which takes a session list whose
 * headers are to be rebuilt.
 */
package com.zalviren.carbon.view.home.pages.events.agenda.my;

import com.zalviren.carbon.model.entity.Session;
import com.zalviren.carbon.view.home.pages.events.agenda.base.BaseAgendaListPresenter;
import com.drarerex.frame.view.base.BaseView;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public interface MyAgendaListPresenter extends BaseAgendaListPresenter {

    @Override
    void attachView(BaseView baseView, CompositeDisposable cd);

    @Override
    void initItemList();

    @Override
    int getPageCount();

    @Override
    void refresh();

    @Override
    void loadMore();

    @Override
    boolean isMoreDataFinished();

    @Override
    void activityBackPressDelayed();

    @Override
    void detachView(boolean b);

    void prepareHeaderManipulation(ArrayList<Session> sessionList);

}
