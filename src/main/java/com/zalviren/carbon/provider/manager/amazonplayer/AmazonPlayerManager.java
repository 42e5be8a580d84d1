package com.zalviren.carbon.provider.manager.amazonplayer;

import android.app.Activity;
import android.content.res.Configuration;

import com.zalviren.carbon.model.amazon.AmazonCue;
import com.zalviren.carbon.view.amazon.AmazonPlayerView;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

/**
 * Plays a live stream in the player activity. The stream player itself (a media device, not
 * rebuilt here) is a plain stand-in: the player is ready at once, plays nothing and sends no cues.
 */
public class AmazonPlayerManager implements AmazonPlayerInteractor {

    public interface AmazonPlayerListener {
        void onReady();

        void onCue(AmazonCue amazonCue);
    }

    private Activity activity;

    @Override
    public void initPlayer(Activity activity, AmazonPlayerView amazonPlayerView, MultiStateFrameLayout multiStateFrameLayout,
                           String streamUrl, AmazonPlayerListener listener) {
        this.activity = activity;
        multiStateFrameLayout.showContent();
        listener.onReady();
    }

    @Override
    public void setImagePlayButtonVisibility(Boolean visible) {
    }

    @Override
    public void setViewerCount(Long viewerCount, Boolean enabled) {
    }

    @Override
    public boolean isLandscape() {
        return activity != null && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityDestroy() {
        activity = null;
    }
}
