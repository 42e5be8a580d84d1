/*
 * Contract the player screen uses to drive its player. initPlayer binds the views and the
 * listener, the two setters change the play button and the viewer count, and the last three calls
 * follow the activity's lifecycle.
 */
package com.zalviren.carbon.provider.manager.amazonplayer;

import android.app.Activity;

import com.zalviren.carbon.view.amazon.AmazonPlayerView;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

public interface AmazonPlayerInteractor {

    void initPlayer(Activity activity, AmazonPlayerView amazonPlayerView, MultiStateFrameLayout multiStateFrameLayout,
                    String streamUrl, AmazonPlayerManager.AmazonPlayerListener listener);

    void setImagePlayButtonVisibility(Boolean visible);

    void setViewerCount(Long viewerCount, Boolean enabled);

    boolean isLandscape();

    void onActivityResume();

    void onActivityPause();

    void onActivityDestroy();
}
