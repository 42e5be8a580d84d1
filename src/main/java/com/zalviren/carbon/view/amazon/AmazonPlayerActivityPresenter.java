/*
 * Contract between the player activity and its presenter; in the shown implementation most calls
 * do nothing until initFlow has loaded the stream.
 */
package com.zalviren.carbon.view.amazon;

import com.drarerex.frame.view.activity.BaseActivityPresenter;

public interface AmazonPlayerActivityPresenter extends BaseActivityPresenter {

    void initFlow(Integer streamCaller, Long streamId, Boolean isRecording);

    void sendStreamWatcher();

    void startBadgeUpdateObservation(String playerObserveType);

    void startUptimeCounter();

    void removeListenerRegistration(String playerObserveType);

    void executeInternalPageOpening(String playerObserveType);
}
