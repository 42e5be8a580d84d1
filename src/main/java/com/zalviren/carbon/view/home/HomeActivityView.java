package com.zalviren.carbon.view.home;

import com.zalviren.carbon.model.entity.Announcement;
import com.drarerex.frame.view.activity.BaseActivityView;

import io.reactivex.Completable;

/**
 * The home screen as its presenter drives it: the layout for the entered event or the events home,
 * the bottom tabs (0 events, 1 connections, 2 communities, 3 conversations, 4 me) and the screens
 * that notifications open.
 */
public interface HomeActivityView extends BaseActivityView {

    void setupLayout(long eventId);

    void setupLayout();

    void showTermsOfServiceUpdate(long version);

    void goToSplash();

    void updateBottomNavigationBar(boolean hasCommunity);

    void openEventLanding(long eventId);

    void openEventsHome();

    void openWall(long componentId, long eventId, String timezone);

    void openAgendaDetailToolbar(long sessionId);

    Completable getAnnouncementOpeningTask(Announcement announcement);

    void openAnnouncementToolbar(long componentId, String timezone);

    void goToSelectedTab(int position);

    void showToast(String message);
}
