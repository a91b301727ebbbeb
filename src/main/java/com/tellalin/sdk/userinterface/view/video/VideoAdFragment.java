/*
 * Plays a video ad with a MediaPlayer inside a TellalinVideoLayout. A VideoAdPlayer presenter
 * decides what to show, and this fragment carries out its requests through the
 * OutStreamAdPlayerCallbacks methods. onCreateView reads the campaign, config and network info
 * from the arguments and builds the presenter and the layout. The player is created once the
 * surface exists and the fragment is resumed, it is prepared asynchronously, and onMediaPrepared
 * hands control back to the presenter. Full-screen ads (type NONE) set up the surface in
 * onViewCreated, and other types do so only when setupSurface is called. Shared state, namely
 * videoPrepared, playbackActive, resumed and savedPosition, ties pause, resume, surface loss and
 * completion together so playback can continue from the last position.
 */
package com.tellalin.sdk.userinterface.view.video;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.analytics.moat.AnalyticsEvent;
import com.tellalin.sdk.analytics.moat.MoatManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.OutStreamType;
import com.tellalin.sdk.gesture.GestureManager;
import com.tellalin.sdk.models.AdEventModel;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.card.AdActionListener;
import com.tellalin.sdk.userinterface.card.OutStreamAdPlayerContract;
import com.tellalin.sdk.userinterface.card.VideoAdPlayer;
import com.tellalin.sdk.userinterface.view.icons.ViewIcons;
import com.tellalin.sdk.userinterface.view.layout.InfoPopupView;
import com.tellalin.sdk.userinterface.view.layout.TellalinCustomPlayButton;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.Validator;

import java.io.IOException;

public class VideoAdFragment extends Fragment implements GestureManager.GestureListener, OutStreamAdPlayerContract.OutStreamAdPlayerCallbacks {
    private Context activityContext;
    /**
     * Slide animations for the info popup, built in onViewCreated.
     */
    Animation inAnimation, outAnimation;

    /**
     * Created in onCreateView. Most callbacks use it without a null check, so they assume the view
     * has been created.
     */
    public VideoAdPlayer presenter;
    protected TellalinVideoLayout videoLayout;
    protected MediaPlayer mediaPlayer;
    /**
     * Set by the prepared listener and cleared in releasePlayer. Touch handling, getVideoDuration
     * and resumePlayback all act only while it is true.
     */
    private boolean videoPrepared = false;

    /**
     * Cleared on pause, on a gesture and while the info popup is open. resumePlayback does nothing
     * while it is false.
     */
    private boolean playbackActive = true;
    /**
     * True from onResume until onStop. The surface callbacks create a player only while it holds.
     */
    private boolean resumed = false;

    /**
     * Last known playback position in milliseconds. It is kept across releasePlayer, so the next
     * player can seek back to it.
     */
    private int savedPosition;
    /**
     * Once freezeProgress sets it, updateTagText stops changing any text. Nothing here clears it
     * again.
     */
    private boolean progressFrozen = false;

    protected AdCampaign adCampaign;
    protected AdNetworkInfo networkInfo;
    protected AdConfig adConfig;
    /**
     * Kept as fields because onMediaPrepared attaches exactly one of the two, chosen by API level.
     */
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnInfoListener infoListener;

    /**
     * Expects three serializable arguments under these keys, and a missing key gives null.
     * adConfig is then dereferenced in many places without a check.
     */
    private void loadAdData() {
        adCampaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
        adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
        networkInfo = (AdNetworkInfo) getArguments().getSerializable("AD_NETWORK_INFO");
    }

    /**
     * An existing player is reused, and all listeners are registered on it again at each call.
     */
    private void preparePlayer() {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        setupListeners();

    }

    /**
     * The position is read before release because getCurrentPosition needs the live player.
     * videoPrepared is cleared so the duration and resume checks treat the next player as
     * unprepared.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            savedPosition = getCurrentPosition();
            mediaPlayer.release();
            videoPrepared = false;
            mediaPlayer = null;
        }
    }

    /**
     * Routes every callback from the player and the layout's controls to the presenter. The
     * buffering and info listeners are only created here and are attached later in
     * onMediaPrepared.
     */
    protected void setupListeners() {


        bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                presenter.onBufferingUpdate(percent);
            }
        };
        infoListener = new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                presenter.onInfo(what);
                // Returning true marks each info event as handled.
                return true;
            }
        };


        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The flag is set before onMediaPrepared runs, so the presenter's onPrepared sees
                // a prepared player.
                videoPrepared = true;
                onMediaPrepared(mp);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                // Completion is reported to analytics with the full duration as its position, read
                // while the player still exists.
                MoatManager.getInstance().getMoatTracker().dispatchVideoEvent(activityContext, AnalyticsEvent.AD_EVT_COMPLETE, getVideoDuration());

                // Only full-screen ads (type NONE) release the player on completion. Out-stream
                // players stay alive so onAdPlayedToEnd can seek back to 0 without building a new player.
                if (mp != null) {
                    // Buffering updates are detached so that none arrive after the end.
                    if (bufferingListener != null)
                        mp.setOnBufferingUpdateListener(null);

                    if (OutStreamType.NONE == adConfig.outStreamVideoType) {
                        mp.stop();
                        mp.release();
                        mediaPlayer = null;
                    }
                    presenter.stopProgressUpdates();
                    presenter.onVideoCompleted();
                }

            }
        });

        videoLayout.getTellalinPlayerContainer().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, final MotionEvent event) {

                // Touches before preparation are ignored, but the gesture is still consumed
                // because the method returns true every time.
                if (videoPrepared) {

                    onVideoTouched(event);

                    Logger.d("tap detected during video play, checking for url to open...");
                    // Only the finger-up of a touch leads to a click, and not while the info popup
                    // is open. The click is posted 100 ms later on a Handler tied to the current
                    // thread's looper.
                    if (!isInfoPopupShown() && event.getAction() == MotionEvent.ACTION_UP) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                presenter.onViewClicked(v);
                            }
                        }, 100);
                    }

                }

                return true;

            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                Logger.e("Media Player Error. what : " + what + " extra : " + extra);
                Logger.e("error playing video media, try again later!");

                // The player is released on error, so mediaPlayer becomes null. After that,
                // isPlaying returns false and getCurrentPosition returns 0.
                if (mp != null) {
                    mp.stop();
                    mp.release();
                    mediaPlayer = null;
                }

                presenter.stopProgressUpdates();
                presenter.onVideoError();

                return true;
            }
        });


        // The info button and the popup may be absent from the layout, hence the null checks
        // before wiring them.
        if (videoLayout.getImgBtnTriggerInfoPopUp() != null) {
            videoLayout.getImgBtnTriggerInfoPopUp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onViewClicked(v);
                }
            });
        }

        if (videoLayout.getTellalinInfoPopupView() != null) {
            videoLayout.getTellalinInfoPopupView().setOnReportSubmitListener(new InfoPopupView.ReportSubmitListener() {
                @Override
                public void onDismiss() {
                    // Closing the popup restores the dim tint that setTagVisibility uses for a
                    // hidden popup, enables playback again and resumes the video.
                    int color = Color.parseColor("#50ffffff");
                    videoLayout.getImgBtnTriggerInfoPopUp().setColorFilter(color);
                    setPlaybackActive(true);
                    presenter.onViewClicked(videoLayout.getImgBtnTriggerInfoPopUp());
                    presenter.resumeVideo();
                }

                @Override
                public void onReportSubmit(String feedbackReasonType, String feedbackReasonDesc, String feedbackCategory) {
                    presenter.submitFeedback(feedbackReasonType, feedbackReasonDesc, feedbackCategory);
                }
            });
        }

        videoLayout.getTellalinSkipButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("video skip requested! confirming...");
                presenter.onViewClicked(v);
            }
        });

        videoLayout.getTellalinMuteButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onViewClicked(v);
            }
        });

        videoLayout.getTellalinClickThroughView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click-through taps are ignored while the info popup is open, as in the touch
                // handler.
                if (!isInfoPopupShown()) {
                    presenter.onViewClicked(v);
                }

            }
        });


        videoLayout.getOSPlayButton().setPlaybackControl(new TellalinCustomPlayButton.PlaybackControlListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Case 1 pauses and switches the button to state 2. Case 2 enables playback and
                // switches to state 1. Case 3 also sets up the overlay controls, then switches to
                // state 1 and starts tracking. Any other state does nothing.
                switch (state) {
                    case 1:
                        pausePlayback();
                        videoLayout.getOSPlayButton().updateState(2);
                        break;
                    case 2:
                        setPlaybackActive(true);
                        videoLayout.getOSPlayButton().updateState(1);
                        presenter.onViewClicked(videoLayout.getOSPlayButton());
                        break;
                    case 3:

                        setPlaybackActive(true);

                        // The click-through view is shown only when the campaign has a usable
                        // click URL.
                        if (Validator.isUsableString(adCampaign.getVideoClickUrl())) {
                            setTagVisibility("tellalin_tag_clickthrough_button", View.VISIBLE);
                        }

                        // A stored -1 always hides mute, 1 always shows it, and 0 defers to the
                        // player view config. Any other value leaves the button as it is.
                        switch (Store.getInstance(activityContext.getApplicationContext()).getShowMute()) {
                            case -1:
                                setTagVisibility("tellalin_tag_mute_button", View.GONE);
                                break;
                            case 0:
                                setTagVisibility("tellalin_tag_mute_button", AdManager.getInstance().getAdPlayerViewConfig().getShouldAllowMute() ? View.VISIBLE : View.GONE);
                                break;
                            case 1:
                                setTagVisibility("tellalin_tag_mute_button", View.VISIBLE);
                                break;
                        }

                        // Branding is shown only for the Tellalin network and only when a branding
                        // string is stored. Otherwise it is hidden.
                        if (networkInfo.isTellalinNetwork() && Validator.isUsableString(Store.getInstance(activityContext.getApplicationContext()).getBranding())) {
                            setTagVisibility("tellalin_tag_branding_button", View.VISIBLE);
                        } else {
                            setTagVisibility("tellalin_tag_branding_button", View.GONE);
                        }

                        // The buffering spinner is needed only when the video is not already
                        // cached.
                        if (!CacheFileUtils.isVideoCached(activityContext.getApplicationContext(), adCampaign, networkInfo))
                            setTagVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
                        else
                            setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
                        setTagVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
                        setTagVisibility("tellalin_tag_tv_total_duration", View.VISIBLE);
                        videoLayout.getScreenLayout().setBackgroundColor(Color.TRANSPARENT);
                        videoLayout.getOSPlayButton().updateState(1);
                        presenter.startTracking();
                        presenter.onViewClicked(videoLayout.getOSPlayButton());

                        break;
                }

            }
        });
    }

    /**
     * Does nothing if the presenter has not been built yet. skipAd below works the same way.
     */
    public void stopPresenter() {
        if (presenter != null)
            presenter.onClose();
    }

    public void skipAd() {
        if (presenter != null)
            presenter.autoSkip();
    }

    /**
     * Called by the gesture manager. It pauses the video and keeps resumePlayback idle until
     * playbackActive is set again.
     */
    @Override
    public void onListening() {
        presenter.pauseVideo();
        setPlaybackActive(false);
    }

    @Override
    public void setVolume(int left, int right) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }

    /**
     * Runs once the player is prepared. Before API 17, progress comes from buffering percentages,
     * and from API 17 on it comes from info events.
     */
    public void onMediaPrepared(MediaPlayer mp) {

        MoatManager.getInstance().getMoatTracker().startVideoTracking(activityContext, videoLayout, presenter.getAdCampaign(), mp.getDuration());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mp.setOnBufferingUpdateListener(bufferingListener);
        } else {
            mp.setOnInfoListener(infoListener);
        }

        this.mediaPlayer = mp;

        // The ratio is width over height, so 1920x1080 gives about 1.78. Because the division is
        // in float, a height of 0 gives Infinity or NaN rather than an exception. The second
        // argument is true for every out-stream type whose value is not 0.
        videoLayout.setVideoAspectRatio((float) this.mediaPlayer.getVideoWidth() / (float) this.mediaPlayer.getVideoHeight(), (adConfig.outStreamVideoType.getValue() != 0));

        presenter.onPrepared();
    }

    /**
     * Does nothing when no player exists yet. Otherwise preparation finishes asynchronously, in
     * the prepared listener.
     */
    @Override
    public void setVideoSource(Uri fileUri) throws IOException {

        if (mediaPlayer != null) {
            mediaPlayer.setDataSource(activityContext, fileUri);
            mediaPlayer.prepareAsync();
        }
    }

    /**
     * Hook for subclasses. It is called on every touch once the video is prepared.
     */
    protected void onVideoTouched(MotionEvent ev) {
        //no operation
    }

    @Override
    public void addActionView(View rowView) {
        videoLayout.getTellalinVideoAction().addView(rowView);

    }

    @Override
    public void onDataReceived(AdEventModel eventModel) {
        //empty implementation
    }

    @Override
    public void onSuccess(String result) {
        //empty implementation
    }

    /**
     * Tags that are not listed, and the player container tag, leave the layout unchanged.
     */
    @Override
    public void setTagVisibility(String tag, int visible) {
        switch (tag) {
            case "tellalin_tag_buffer_progress_bar":
                videoLayout.getTellalinVideoBufferProgress().setVisibility(visible);
                break;
            case "tellalin_tag_video_progress_bar":
                videoLayout.getTellalinVideoProgressBar().setVisibility(View.INVISIBLE);
                break;
            case "tellalin_tag_clickthrough_button":
                videoLayout.getTellalinClickThroughView().setVisibility(visible);
                break;
            case "tellalin_tag_skip_text":
                // In-feed ads keep the skip text, the skip button and the incent text hidden
                // whatever value is requested.
                if (OutStreamType.IN_FEED == adConfig.outStreamVideoType) {
                    videoLayout.getTellalinSkipText().setVisibility(View.GONE);
                    return;
                }

                // Visibility is changed only when it differs, so the entrance animation plays once
                // per show rather than on every call.
                if (visible != videoLayout.getTellalinSkipText().getVisibility()) {
                    videoLayout.getTellalinSkipText().setVisibility(visible);
                    if (visible == View.VISIBLE) {
                        videoLayout.animateSkipText(videoLayout.getTellalinSkipText());
                    }
                }

                break;
            case "tellalin_tag_skip_button":
                if (OutStreamType.IN_FEED == adConfig.outStreamVideoType) {
                    videoLayout.getTellalinSkipButton().setVisibility(View.GONE);
                    return;
                }

                if (visible != videoLayout.getTellalinSkipButton().getVisibility()) {
                    videoLayout.getTellalinSkipButton().setVisibility(visible);

                    if (visible == View.VISIBLE) {
                        videoLayout.animateIn(videoLayout.getTellalinSkipButton(), 1000);
                    }
                }
                break;
            case "tellalin_tag_branding_button":
                videoLayout.getTellalinBrandingButton().setVisibility(visible);
                break;
            case "tellalin_tag_incent_text":
                if (OutStreamType.IN_FEED == adConfig.outStreamVideoType) {
                    videoLayout.getTellalinIncentText().setVisibility(View.GONE);
                    return;
                }

                // Only a change to VISIBLE acts here, through showIncentText, which is also given
                // the skip text.
                if (visible != videoLayout.getTellalinIncentText().getVisibility()) {
                    if (visible == View.VISIBLE) {
                        videoLayout.showIncentText(videoLayout.getTellalinSkipText(), videoLayout.getTellalinIncentText());
                    }
                }

                break;
            case "tellalin_tag_device_idle":
                videoLayout.getTellalinIdleText().setVisibility(visible);
                break;
            case "tellalin_tag_mute_button":
                videoLayout.getTellalinMuteButton().setVisibility(visible);

                // Both layouts use a 30 dp square. Without the mute button, the progress container
                // sits 5 dp from the bottom-right corner. With it, the container is placed left of
                // the button with a 40 dp right margin.
                if (visible == View.GONE) {
                    RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(StringUtils.dpToPixels(activityContext, 30), StringUtils.dpToPixels(activityContext, 30));
                    progressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    progressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    progressLayoutParams.setMargins(0, 0, StringUtils.dpToPixels(activityContext, 5), StringUtils.dpToPixels(activityContext, 5));
                    videoLayout.getTellalinRltvProgressContainer().setLayoutParams(progressLayoutParams);
                } else {
                    RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(StringUtils.dpToPixels(activityContext, 30), StringUtils.dpToPixels(activityContext, 30));
                    progressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    progressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    progressLayoutParams.addRule(RelativeLayout.LEFT_OF, videoLayout.getTellalinMuteButton().getId());
                    progressLayoutParams.setMargins(0, 0, StringUtils.dpToPixels(activityContext, 40), StringUtils.dpToPixels(activityContext, 5));
                    videoLayout.getTellalinRltvProgressContainer().setLayoutParams(progressLayoutParams);
                }
                break;
            case "tellalin_tag_tv_total_duration":
                videoLayout.getTellalinDurationText().setVisibility(visible);
                break;
            case "tellalin_tag_trigger_info_button":
                videoLayout.getImgBtnTriggerInfoPopUp().setVisibility(visible);
                break;
            case "tellalin_tag_info_pop_up":
                // Opening the popup brightens the button tint and blocks resuming, and GONE
                // restores the dim tint and allows it again. Other values, such as INVISIBLE, do
                // nothing.
                if (visible == View.VISIBLE) {
                    int color = Color.parseColor("#ffffff");
                    videoLayout.getImgBtnTriggerInfoPopUp().setColorFilter(color);
                    videoLayout.getTellalinInfoPopupView().setVisibility(visible);
                    setPlaybackActive(false);
                } else if (visible == View.GONE) {
                    int color = Color.parseColor("#50ffffff");
                    videoLayout.getImgBtnTriggerInfoPopUp().setColorFilter(color);
                    videoLayout.getTellalinInfoPopupView().setVisibility(visible);
                    setPlaybackActive(true);
                }
                break;
            case "tellalin_tag_os_play_image":
                videoLayout.getOSPlayButton().setVisibility(visible);
                break;
            case "tellalin_tag_player_container_ad":
                break;
            case "tellalin_tag_extra_actions":
                videoLayout.getTellalinVideoAction().setVisibility(visible);
                break;
        }
    }

    @Override
    public void setTagValue(String tag, String value) {
        // The value is parsed as a float for the progress tag and as an int for the play button
        // state, so a malformed value throws NumberFormatException.
        switch (tag) {

            case "tellalin_tag_skip_text":
                videoLayout.getTellalinSkipText().setText(value);
                break;
            case "tellalin_tag_video_progress_bar":
                videoLayout.getTellalinVideoProgressBar().setVisibility(View.VISIBLE);
                videoLayout.getTellalinProgressDrawable().setProgress(Float.valueOf(value));
                break;
            case "tellalin_tag_incent_text":
                videoLayout.getTellalinIncentText().setText(value);
                break;
            case "tellalin_tag_tv_total_duration":
                videoLayout.getTellalinDurationText().setText(value);
                break;
            case "tellalin_tag_os_play_image":
                int state = Integer.parseInt(value);
                videoLayout.getOSPlayButton().updateState(state);
                break;
        }

    }

    @Override
    public void closeAd(boolean userInitiated) {


        // The layout is cleaned up and the player released before the host is told. savedPosition
        // is zeroed after the release because releasePlayer stores the final position.
        videoLayout.cleanUp();
        releasePlayer();
        savedPosition = 0;
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdClosed(AdActionListener.AdType.AD_TYPE_TELLALIN, userInitiated);
        }
    }

    @Override
    public void onStopped() {
        // Enables playback again and lets the presenter resume the video.
        setPlaybackActive(true);
        presenter.resumeVideo();
    }

    @Override
    public void onFailure(String result) {
        //empty implementation
    }

    @Override
    public void updateTagText(String tag, String text) {
        if (!progressFrozen) videoLayout.setTagText(tag, text);
    }


    @Override
    public void setMuteIcon(boolean mute) {
        if (mute) {
            videoLayout.getTellalinMuteButton().setImageBitmap(ViewIcons.getMutedIcon());
        } else {
            videoLayout.getTellalinMuteButton().setImageBitmap(ViewIcons.getUnmutedIcon());
        }
    }

    /**
     * For in-feed ads that are already resumed, playback starts at once. If setDisplay throws, the
     * surface callback below starts playback when the surface appears. The callback is added for
     * every type, so each later creation of the surface can start playback.
     */
    public void setupSurface() {

        if (OutStreamType.IN_FEED == adConfig.outStreamVideoType && resumed) {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }

            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setDisplay(videoLayout.getTellalinSurfaceholder());

                    preparePlayer();

                    presenter.play();
                } catch (IllegalArgumentException e) {
                    //SKIPPING EXCEPTION
                    Logger.printStackTrace("Surface does not exist. Wait for it", e);
                }
            }

        }

        videoLayout.getTellalinSurfaceholder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                // A surface that appears while the fragment is not resumed is ignored. Without a
                // campaign, the callback removes itself so it does not fire again.
                if (resumed) {
                    if (adCampaign == null) {
                        videoLayout.getTellalinSurfaceholder().removeCallback(this);
                        return;
                    }

                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    }

                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(holder);

                        preparePlayer();
                        presenter.play();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.d("surface changed");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Losing the surface releases the player but keeps savedPosition for the next
                // surfaceCreated. onResume sets the format back to OPAQUE.
                releasePlayer();
                videoLayout.getTellalinSurfaceholder().setFormat(PixelFormat.TRANSPARENT);
                Logger.d("surface destroyed");
            }
        });

        videoLayout.animateIn(videoLayout.getScreenLayout(), 500);

    }

    @Override
    public void onInitialized() {
        //empty implementation
    }

    @Override
    public void onInitFailed(String result) {
        //empty implementation
    }

    @Override
    public void setPlaybackActive(boolean playback) {
        playbackActive = playback;
    }

    @Override
    public void onAdDisplayed() {

        // In-feed ads report display to AdManager directly. Other types report only when hosted by
        // a TellalinAdActivity.
        if (adConfig != null && OutStreamType.IN_FEED == adConfig.outStreamVideoType) {
            AdManager.getInstance().adDisplayed(adConfig, networkInfo);
        } else {
            if (getActivity() != null)
                if (getActivity() instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) getActivity()).onAdDisplayed(AdActionListener.AdType.AD_TYPE_TELLALIN);
                }
        }

    }

    @Override
    public void setIdleText(String idleText) {

        videoLayout.getTellalinIdleText().setText(idleText);

    }

    @Override
    public void onAdSkipped() {

        // Releases the player directly. Unlike releasePlayer, it does not record savedPosition.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdSkipped(AdActionListener.AdType.AD_TYPE_TELLALIN);
        }

    }

    @Override
    public void onAdPlaybackFailed() {
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdFailed(AdActionListener.AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void onAdPlayedToEnd() {

        // In-feed ads rewind to the start and keep the player for a replay, and other types
        // release it. In both cases a hosting TellalinAdActivity is told the ad completed.
        if (OutStreamType.IN_FEED == adConfig.outStreamVideoType) {
            savedPosition = 0;
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(0);
            }

        } else {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }


        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdCompleted(AdActionListener.AdType.AD_TYPE_TELLALIN);
        }

    }

    @Override
    public void onAdRewarded() {
        if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity()).onAdGratified(AdActionListener.AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void resumePlayback() {

        // Needs a player, an active flag and a prepared video, and otherwise does nothing. The
        // timer gets the remaining time: a duration of 30000 and a position of 12000 give 18000
        // ms.
        if (mediaPlayer != null && isPlaybackActive() && videoPrepared) {

            presenter.startProgressTimer(getVideoDuration() - getCurrentPosition(), 3);
            presenter.attachPlayer(mediaPlayer);

            // A savedPosition of 0 skips the seek, so the player continues from where it is.
            if (savedPosition > 0)
                mediaPlayer.seekTo(savedPosition);

            mediaPlayer.start();

            MoatManager.getInstance().getMoatTracker().dispatchVideoEvent(activityContext, AnalyticsEvent.AD_EVT_PLAYING, savedPosition);

        }

    }

    @Override
    public void pausePlayback() {

        // The position is saved even when the player was not playing, so a later resumePlayback
        // seeks back to it.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            presenter.stopProgressUpdates();
            savedPosition = getCurrentPosition();

            MoatManager.getInstance().getMoatTracker().dispatchVideoEvent(activityContext, AnalyticsEvent.AD_EVT_PAUSED, savedPosition);

        }

    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }


    @Override
    public boolean isPlaybackActive() {
        return playbackActive;
    }

    @Override
    public boolean isInfoPopupShown() {
        return videoLayout.getTellalinInfoPopupView() != null && videoLayout.getTellalinInfoPopupView().getVisibility() == View.VISIBLE;
    }


    @Override
    public int getVideoDuration() {
        // Zero when there is no player or when it is not yet prepared.
        return mediaPlayer != null && videoPrepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {

        // Returns the larger of savedPosition and the player's own position, so a new player at 0
        // still reports the saved point: saved 12000 and player 0 give 12000. Without a player it
        // returns 0.
        return mediaPlayer != null ? savedPosition>mediaPlayer.getCurrentPosition()?savedPosition:mediaPlayer.getCurrentPosition() :0;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is stored here and set again in onCreateView. Analytics, the store and the
        // dp conversions read it.
        this.activityContext = context;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (videoLayout != null) {
            // Forwarded only once the layout exists. The flag is true for out-stream types.
            videoLayout.onOrientationChanged(configuration.orientation, (adConfig.outStreamVideoType.getValue() != 0));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activityContext = getActivity();

        loadAdData();
        MoatManager.getInstance().initMoatTracker(activityContext, adCampaign, networkInfo);

        presenter = new VideoAdPlayer(activityContext, this, adCampaign, networkInfo, adConfig);
        videoLayout = (TellalinVideoLayout) presenter.createLayout();

        // Full-screen ads set the window to full screen. Out-stream ads start with a 10 by 10
        // pixel layout and 10 pixels of padding.
        if (OutStreamType.NONE == adConfig.outStreamVideoType) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            videoLayout.setLayoutParams(new FrameLayout.LayoutParams(10, 10));
            videoLayout.setPadding(10, 10, 10, 10);
        }

        return videoLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the presenter only if onCreateView built one.
        if (presenter != null)
            presenter.release();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing saves the position and clears playbackActive. onResume sets the flag again but
        // does not restart playback itself.
        if (presenter != null) {
            pausePlayback();
            setPlaybackActive(false);
            presenter.unregisterObserver();
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        setPlaybackActive(true);

        if (presenter != null) {
            presenter.registerObserver();
        }
        resumed = true;

        // Undoes the TRANSPARENT format set when the surface was destroyed. videoLayout must
        // already exist at this point.
        videoLayout.getTellalinSurfaceholder().setFormat(PixelFormat.OPAQUE);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (presenter != null) {
            presenter.onIdle();
        }

        // Clearing this flag stops surfaceCreated from building a player while the fragment is
        // stopped.
        resumed = false;

        Logger.d("MediaPlayer onStop");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The in animation slides the popup up from one height of its own below into place. The
        // out animation slides it down by its own height, and each takes 300 ms.
        inAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        inAnimation.setDuration(300);

        outAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, +0.0f, Animation.RELATIVE_TO_SELF, +1.0f);
        outAnimation.setDuration(300);

        if (videoLayout.getTellalinInfoPopupView() != null) {
            videoLayout.getTellalinInfoPopupView().setInAnimation(inAnimation);
            videoLayout.getTellalinInfoPopupView().setOutAnimation(outAnimation);
        }

        presenter.getBrandingText();

        // Only full-screen ads set up the surface here. Other types need setupSurface to be
        // called.
        if (OutStreamType.NONE == adConfig.outStreamVideoType) {
            setupSurface();
        }

        GestureManager immersionEngine = AdManager.getInstance().getImmersionEngine();


        // Gesture handling is optional. When an engine exists, this fragment becomes its listener,
        // so onListening can pause the video.
        if (immersionEngine != null) {

            immersionEngine.setParentView(videoLayout.getScreenLayout());
            immersionEngine.setListener(this);
            immersionEngine.init(adCampaign.getGestureInfo(), adCampaign.getOfferId());

        }

    }

    @Override
    public boolean hasExtraActions() {
        // True once any row has been added through addActionView.
        return videoLayout.getTellalinVideoAction().getChildCount() > 0;
    }

    @Override
    public boolean isPlayerResumed() {
        return resumed;
    }

    @Override
    public int getPlayButtonState() {
        // Returns 0 before the layout exists.
        if (videoLayout != null) {
            return videoLayout.getOSPlayButton().getState();
        }
        return 0;
    }

    /**
     * Only blocks later resumes. It does not pause a video that is already playing.
     */
    public void pauseAudioIfPrepared() {
        if (videoPrepared) {
            setPlaybackActive(false);
        }
    }

    public void freezeProgress() {
        this.progressFrozen = true;
    }
}
