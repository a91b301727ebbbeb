package com.tellalin.sdk.userinterface.card;

import android.net.Uri;
import android.view.View;

import com.tellalin.sdk.models.AdEventModel;

import java.io.IOException;

/**
 * Contract between the video presenter (VideoAdPlayer) and the screen that plays the video.
 */
public interface OutStreamAdPlayerContract {

    /**
     * The screen side, driven by VideoAdPlayer. Views are addressed by their tellalin_tag_* tags.
     * The ad-state callbacks are: onAdDisplayed (playback started), onAdSkipped, onAdPlaybackFailed,
     * onAdPlayedToEnd, onAdRewarded (reward earned) and closeAd (done).
     */
    interface OutStreamAdPlayerCallbacks {
        /**
         * VideoAdPlayer only ever passes 0 for both channels when muted and 1 for both when not.
         */
        void setVolume(int left, int right);

        void setVideoSource(Uri fileUri) throws IOException;

        void addActionView(View rowView);

        void onDataReceived(AdEventModel eventModel);

        /**
         * The value is a View visibility constant; VideoAdPlayer passes only View.VISIBLE or
         * View.GONE.
         */
        void setTagVisibility(String tag, int visible);

        void setTagValue(String tag, String value);

        /**
         * True when the user skipped or submitted feedback; false when the ad completed, failed or
         * was ended by the host.
         */
        void closeAd(boolean userInitiated);

        void updateTagText(String tag, String text);

        void setMuteIcon(boolean mute);

        void setPlaybackActive(boolean playback);

        void onAdDisplayed();

        void setIdleText(String idleText);

        void onAdSkipped();

        void onAdPlaybackFailed();

        void onAdPlayedToEnd();

        void onAdRewarded();

        void resumePlayback();

        void pausePlayback();

        boolean isPlaying();

        boolean isPlaybackActive();

        boolean isInfoPopupShown();

        int getVideoDuration();

        int getCurrentPosition();

        boolean hasExtraActions();

        boolean isPlayerResumed();

        /**
         * VideoAdPlayer reads 1 as playing, 2 as paused and 3 as not yet played.
         */
        int getPlayButtonState();
    }
}
