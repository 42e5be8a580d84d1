package com.zalviren.carbon.view.home;

import android.os.Bundle;

import com.drarerex.frame.view.activity.BaseActivityPresenter;

public interface HomeActivityPresenter extends BaseActivityPresenter {

    void setTimeNotValid();

    void correctServerDiff();

    /** Opens what a notification's extras name: a conversation, an announcement, a post, a session. */
    void handleExtras(Bundle extras);

    void sendTermsSeen(long version);

    void startUptimeCounter();

    void searchByVoice(String query);

    void updateChatUserOnlineStatusSync(boolean online);
}
