/*
 * Two callbacks for a player's content and load-more states.
 */
package com.zalviren.carbon.view.amazon;

public interface AmazonPlayerView {

    void onPlayerContentState();

    void onPlayerLoadMoreState();
}
