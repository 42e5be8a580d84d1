/*
 * Implements AmazonPlayerInteractor for the player activity. initPlayer keeps the activity, looks
 * up the play-button and viewer-count views inside the given layout, shows its content state and
 * reports ready to the listener at once. The setters and isLandscape act only between initPlayer
 * and onActivityDestroy, which drops all three references. Before or after that window they do
 * nothing or return false.
 */
package com.zalviren.carbon.provider.manager.amazonplayer;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.zalviren.carbon.R;

import com.zalviren.carbon.model.amazon.AmazonCue;
import com.zalviren.carbon.view.amazon.AmazonPlayerView;
import com.drarerex.frame.view.helper.MultiStateFrameLayout;

/**
 * Plays a live stream in the player activity. The stream player itself (a media device, not
 * rebuilt here) is a plain stand-in: the player is ready at once, plays nothing and sends no cues.
 * The play button and the viewer count around it are real.
 */
public class AmazonPlayerManager implements AmazonPlayerInteractor {

    public interface AmazonPlayerListener {
        void onReady();

        void onCue(AmazonCue amazonCue);
    }

    private Activity activity;
    private View imagePlay;
    private TextView textViewerCount;

    @Override
    public void initPlayer(Activity activity, AmazonPlayerView amazonPlayerView, MultiStateFrameLayout multiStateFrameLayout,
                           String streamUrl, AmazonPlayerListener listener) {
        this.activity = activity;
        // Both views are looked up in the layout, not the activity, so they must sit inside
        // multiStateFrameLayout. A missing id leaves the field null, and its setter then does
        // nothing.
        imagePlay = multiStateFrameLayout.findViewById(R.id.image_player_play);
        textViewerCount = multiStateFrameLayout.findViewById(R.id.text_player_viewer_count);
        multiStateFrameLayout.showContent();
        // onReady is called synchronously, before initPlayer returns.
        listener.onReady();
    }

    @Override
    public void setImagePlayButtonVisibility(Boolean visible) {
        if (imagePlay != null) {
            imagePlay.setVisibility(Boolean.TRUE.equals(visible) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setViewerCount(Long viewerCount, Boolean enabled) {
        if (textViewerCount == null) {
            return;
        }
        // The count picks the plural form and fills its placeholder. A null count shows as 0.
        final int count = viewerCount == null ? 0 : viewerCount.intValue();
        textViewerCount.setText(activity.getResources().getQuantityString(R.plurals.player_viewer_count, count, count));
        textViewerCount.setVisibility(Boolean.TRUE.equals(enabled) ? View.VISIBLE : View.GONE);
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
        // Clearing these fields releases the destroyed activity and its views for garbage
        // collection.
        activity = null;
        imagePlay = null;
        textViewerCount = null;
    }
}
