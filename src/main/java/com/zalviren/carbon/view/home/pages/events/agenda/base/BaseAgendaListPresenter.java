package com.zalviren.carbon.view.home.pages.events.agenda.base;

import com.zalviren.carbon.model.entity.Session;
import com.drarerex.frame.view.base.BaseView;
import com.drarerex.frame.view.fragment.list.BaseListFragmentPresenter;

import io.reactivex.disposables.CompositeDisposable;

public interface BaseAgendaListPresenter extends BaseListFragmentPresenter {

    @Override
    void attachView(BaseView baseView, CompositeDisposable cd);

    void initItemList();

    int getPageCount();

    void refresh();

    void activityBackPressDelayed();

    void executeFetchingSessionList(long componentId, String componentParentId);

    /**
     * Joins the session when it is not in my agenda, else leaves it.
     */
    void updateJoinStatus(Session session);

    /**
     * Opens the session's live stream, or its recording once it has ended.
     */
    void openStream(Session session, boolean isRecording);
}
