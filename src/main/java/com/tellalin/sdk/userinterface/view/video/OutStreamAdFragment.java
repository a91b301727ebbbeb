/*
 * Base for out-stream video ad fragments: it holds the player layout the subclasses build and
 * answers the playback presenter's events. The completion, close and failure handlers each act
 * only for AD_TYPE_TELLALIN, stopping the presenter and reporting to the AdManager instance;
 * failure also tears the player down. Play and pause go through the on-screen play button's state,
 * and started decides whether play resumes the presenter or sets up the surface for the first
 * time. isPlayerVisible is the pixel check that subclasses combine with their own placement
 * checks.
 */
package com.tellalin.sdk.userinterface.view.video;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.osvad.TellalinOutStreamAdPlayerLayout;
import com.tellalin.sdk.userinterface.card.AdActionListener;
import com.tellalin.sdk.userinterface.card.OutStreamAdPlayerContract;

public class OutStreamAdFragment extends VideoAdFragment implements OutStreamAdPlayerContract.OutStreamAdPlayerCallbacks {

    /**
     * Built by the subclasses, not here; the play, pause and visibility checks treat null as not
     * ready.
     */
    public TellalinOutStreamAdPlayerLayout playerLayout;
    public TellalinAds.OSAds.OSAdsDelegate adDelegate;

    /**
     * Set once the surface has been set up, so later play requests resume instead of setting up
     * again.
     */
    public boolean started = false;

    public void setAdDelegate(TellalinAds.OSAds.OSAdsDelegate adsDelegate) {
        adDelegate = adsDelegate;
    }

    /**
     * Only the AD_TYPE_TELLALIN case is handled; other ad types are ignored.
     */
    public void onAdCompleted(AdActionListener.AdType adType) {
        switch (adType) {
            case AD_TYPE_TELLALIN:
                // Same ad state 3 as the close path; every overlay control is then hidden and the
                // screen greyed before playback stops and completion is reported.
                presenter.setAdState(3);
                setTagVisibility("tellalin_tag_clickthrough_button", View.GONE);
                setTagVisibility("tellalin_tag_branding_button", View.GONE);
                setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
                setTagVisibility("tellalin_tag_video_progress_bar", View.GONE);
                setTagVisibility("tellalin_tag_mute_button", View.GONE);
                setTagVisibility("tellalin_tag_tv_total_duration", View.GONE);
                if (videoLayout != null) {
                    videoLayout.getScreenLayout().setBackgroundColor(Color.GRAY);
                }
                presenter.stopPlayback();
                AdManager.getInstance().adCompleted(adConfig, networkInfo, adDelegate);
                break;
        }
    }

    public void onCampaignClosed(AdActionListener.AdType adType, boolean redirectionExecuted) {
        switch (adType) {
            case AD_TYPE_TELLALIN:
                Logger.d("########## CAMPAIGN LIFE CYCLE FINISHED ##########");
                // Finishes the campaign before setting the state and stopping; the manager is told
                // only when adConfig exists, and it also drops the player container kept for that
                // config.
                presenter.onCampaignFinished();
                presenter.setAdState(3);
                presenter.stopPlayback();
                if (adConfig != null) {
                    AdManager.getInstance().adClosed(adConfig, networkInfo);
                    AdManager.getInstance().removePlayerContainer(adConfig);
                }
                break;
        }
    }

    @Override
    public void closeAd(boolean redirectionExecuted) {
        super.closeAd(redirectionExecuted);
        // Runs the base close first, then the same teardown as an AD_TYPE_TELLALIN campaign close.
        onCampaignClosed(AdActionListener.AdType.AD_TYPE_TELLALIN, redirectionExecuted);
    }

    public void onAdFailed(AdActionListener.AdType adType) {
        switch (adType) {
            case AD_TYPE_TELLALIN:
                presenter.stopPlayback();
                AdManager.getInstance().adFailedToShow(adConfig, "Failed to play ad", adDelegate, networkInfo);
                // The failure is reported to the manager before the player is freed.
                destroyPlayer();
                break;
        }
    }

    @Override
    public void onAdDisplayed() {
        super.onAdDisplayed();
        Logger.e("Check outstream display should not be done");
    }

    @Override
    public void onAdSkipped() {
        super.onAdSkipped();
        Logger.e("Check outstream skip should not be done");
    }

    /**
     * The failure path also destroys the player.
     */
    @Override
    public void onAdPlaybackFailed() {
        super.onAdPlaybackFailed();
        onAdFailed(AdActionListener.AdType.AD_TYPE_TELLALIN);
    }

    /**
     * An out-stream ad played to the end completes; its player is not restarted.
     */
    @Override
    public void onAdPlayedToEnd() {
        super.onAdPlayedToEnd();
        onAdCompleted(AdActionListener.AdType.AD_TYPE_TELLALIN);
    }

    @Override
    public void onAdRewarded() {
        super.onAdRewarded();
        Logger.e("Check outstream gratify should not be done");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (videoLayout != null) {
            videoLayout.setVisibility(View.GONE);
        }
    }

    public void onPlayClicked() {
        if (playerLayout != null && !isPlaying() && presenter != null &&
                3 != (videoLayout.getOSPlayButton().getState())) {
            videoLayout.getOSPlayButton().updateState(1);
            // started chooses between resuming an existing session and the first surface setup.
            if (started) {
                presenter.resumePlayback();
            } else {
                started = true;
                setupSurface();
            }
        }
    }

    public void onPauseClicked() {
        // Counterpart of onPlayClicked: needs playback running, sets the button to state 2, then
        // pauses.
        if (playerLayout != null && isPlaying() && presenter != null &&
                3 != (videoLayout.getOSPlayButton().getState())) {
            videoLayout.getOSPlayButton().updateState(2);
            pausePlayback();
        }
    }

    public boolean isPlayerVisible() {
        Rect rect = new Rect();
        // getGlobalVisibleRect fills rect with the on-screen part of the view and returns false
        // when none of it shows.
        if (playerLayout != null && playerLayout.getGlobalVisibleRect(rect)) {
            float heightRatio = (float) playerLayout.getHeight() / rect.height();
            float widthRatio = (float) playerLayout.getWidth() / rect.width();
            // Visible when at least two thirds of both height and width show: a 300-pixel-high
            // player with 200 pixels on screen gives 1.5 and passes, with 150 it gives 2.0 and
            // fails.
            return (heightRatio <= 1.5) && (widthRatio <= 1.5);
        }
        return false;
    }

    public AdCampaign getAdCampaign() {
        return adCampaign;
    }

    public void destroyPlayer() {
        if (playerLayout != null) {
            playerLayout.destroyPlayer();
        }
    }
}
