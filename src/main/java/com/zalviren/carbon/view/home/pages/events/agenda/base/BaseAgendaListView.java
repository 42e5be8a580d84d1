package com.zalviren.carbon.view.home.pages.events.agenda.base;

import com.zalviren.carbon.model.entity.ConflictedSession;
import com.zalviren.carbon.model.entity.Session;
import com.drarerex.frame.view.fragment.list.BaseListFragmentView;

import java.util.List;

public interface BaseAgendaListView extends BaseListFragmentView<Session> {

    /**
     * Replaces the session's row, or drops it when remove is set.
     */
    void updateItem(Session session, boolean remove);

    /**
     * Tells that joining failed because the session overlaps these sessions of my agenda.
     */
    void showSessionConflict(List<ConflictedSession> conflictedSessions);
}
