/*
 * Callbacks the player presenter drives on its activity, once the stream has loaded and as badges,
 * the viewer count and page openings come in.
 */
package com.zalviren.carbon.view.amazon;

import com.zalviren.carbon.model.base.AttendeeInteractionItem;
import com.zalviren.carbon.model.base.StreamItem;
import com.drarerex.frame.view.activity.BaseActivityView;

public interface AmazonPlayerActivityView extends BaseActivityView {

    void initPlayer(StreamItem streamItem);

    void openInternalPage(String playerObserveType, long componentId, Long sessionId, Long liveStreamId);

    /**
     * playerObserveType is one of "chat", "qa" or "polling", the keys the presenter watches.
     */
    void updateButtonBadge(String playerObserveType, boolean show);

    void updateViewerCount(long viewerCount, boolean isViewerCountEnabled);

    void updateToolsView(AttendeeInteractionItem attendeeInteractionItem);
}
