package com.tellalin.sdk.userinterface.card;

import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.analytics.moat.AnalyticsEvent;
import com.tellalin.sdk.analytics.moat.MoatManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.OutStreamType;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.gesture.GestureManager;
import com.tellalin.sdk.models.AdEventModel;
import com.tellalin.sdk.models.CampaignTrackers;
import com.tellalin.sdk.models.FeedbackRequest;
import com.tellalin.sdk.models.Hotspot;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCampaignData;
import com.tellalin.sdk.models.adcampaign.AdCampaignModel;
import com.tellalin.sdk.net.ImageDownloader;
import com.tellalin.sdk.net.SubmitFeedbackTask;
import com.tellalin.sdk.userinterface.card.overlay.AdOverlay;
import com.tellalin.sdk.userinterface.view.layout.TellalinVideoLayout;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.Validator;

import java.io.File;
import java.util.List;

/**
 * Presenter of the video ad. It builds the player layout, picks the video source (the cached file
 * or the stream), and while the video plays drives the progress ring, the remaining time, the skip
 * countdown and button, mute, click-through, extra actions and the info popup. It fires the
 * campaign's trackers (looked up by TellalinEvents description), reports the viewability events
 * and tells the screen when the ad is displayed, skipped, completed, rewarded, failed and done.
 * <p>
 * Ad states: 0 not started, 1 started, 2 video completed, 3 finished (nothing more is done).
 */
public class VideoAdPlayer extends BaseCard {
    private static final int STATE_NOT_STARTED = 0;
    private static final int STATE_STARTED = 1;
    private static final int STATE_COMPLETED = 2;
    private static final int STATE_FINISHED = 3;

    private final OutStreamAdPlayerContract.OutStreamAdPlayerCallbacks view;
    /**
     * Moves only forward through the ad's own methods; setAdState can set any value. Once
     * STATE_FINISHED, most entry points return early.
     */
    private int adState = STATE_NOT_STARTED;
    /**
     * Milliseconds of video after which the ad can be skipped; 0 or less means it cannot.
     */
    private long skipTimeMillis;
    private boolean muted = false;
    /**
     * Set before the ad closes, so a skipped ad earns no reward and reports no stopped event.
     */
    private boolean skipped = false;
    /**
     * The close trackers must fire once, but both onClose and release reach onCampaignFinished.
     */
    private boolean closeTracked = false;
    private boolean playButtonTracked = false;
    /**
     * Keeps a re-prepared 360 player from downloading and sending the hotspots a second time.
     */
    private boolean hotspotsSent = false;
    /**
     * Quartiles already reported: 1 after 25%, 2 after 50%, 3 after 75%.
     */
    private int quartile = 0;
    private ContentObserver volumeObserver;

    public VideoAdPlayer(Context context, OutStreamAdPlayerContract.OutStreamAdPlayerCallbacks view, AdCampaign adCampaign, AdNetworkInfo networkInfo, AdConfig adConfig) {
        super(context);
        this.view = view;
        setAdCampaign(adCampaign);
        setNetworkInfo(networkInfo);
        setAdConfig(adConfig);
        // Trackers are keyed by TellalinEvents description, plus the literal key "Impression".
        this.eventUrls = adCampaign.getTrackers();
        this.skipTimeMillis = readSkipTime(adCampaign);
    }

    /**
     * VAST campaigns carry the skip offset in ms, server campaigns as seconds, e.g. "5".
     */
    private static long readSkipTime(AdCampaign campaign) {
        if (campaign instanceof AdCampaignData) {
            // The VAST offset is already in milliseconds, so it is not scaled.
            return ((AdCampaignData) campaign).getVastParser().getSkipOffsetMs().longValue();
        }
        if (campaign instanceof AdCampaignModel) {
            String skip = ((AdCampaignModel) campaign).getSkip();
            if (Validator.isUsableString(skip)) {
                try {
                    // "5" gives 5000 and "2.5" gives 2500; the cast drops any fraction of a
                    // millisecond. A negative value means not skippable, as 0 does.
                    return (long) (Double.parseDouble(skip.trim()) * 1000);
                } catch (NumberFormatException e) {
                    Logger.e("invalid skip time: " + skip);
                }
            }
        }
        // No usable skip value means the ad is never skippable.
        return 0;
    }

    private boolean isOutStream() {
        return OutStreamType.NONE != getAdConfig().outStreamVideoType;
    }

    private void fireEvent(TellalinEvents event) {
        trackUrls(eventUrls.get(event.getDescription()));
    }

    private void reportViewability(AnalyticsEvent event, int position) {
        MoatManager.getInstance().getMoatTracker().dispatchVideoEvent(context, event, position);
    }

    public View createLayout() {
        TellalinVideoLayout layout = new TellalinVideoLayout(context, adCampaign.is360());

        // Out-stream players wait, dimmed, behind the play button until the user starts them.
        if (isOutStream()) {
            // Alpha 0x80 is 128 of 255, about half-transparent black.
            layout.getScreenLayout().setBackgroundColor(Color.parseColor("#80000000"));
            // State 3 is the not-yet-played state that onPrepared waits on.
            layout.getOSPlayButton().updateState(3);
            layout.getOSPlayButton().setVisibility(View.VISIBLE);
        }

        layout.getTellalinBrandingButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClicked(v);
            }
        });
        return layout;
    }

    /**
     * Sets the branding label on its button and returns it.
     */
    public String getBrandingText() {
        String brandingText = "Ad";
        view.updateTagText("tellalin_tag_branding_button", brandingText);
        return brandingText;
    }

    /**
     * Hands the video to the player: the cached file when there is one, otherwise the stream url,
     * with the buffering spinner shown.
     */
    public void play() {
        MoatManager.getInstance().getMoatTracker().prepareVideoTracking(adCampaign);

        String videoUrl = adCampaign.getCampaignFormUrl();
        Uri videoUri;
        if (CacheFileUtils.isVideoCached(context.getApplicationContext(), adCampaign, networkInfo)) {
            // The cache path is keyed by the trimmed url and the network name, as when the file
            // was cached.
            videoUri = Uri.fromFile(new File(CacheFileUtils.getCachedFileFullPath(context.getApplicationContext(), videoUrl.trim(), networkInfo.getName())));
        } else {
            Logger.i("video is not cached, streaming it");
            videoUri = Uri.parse(videoUrl.trim());
            // onPrepared or a buffering-end or rendering-start info hides this spinner again.
            view.setTagVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
        }

        try {
            Logger.d("playing video from " + videoUri);
            view.setVideoSource(videoUri);
        } catch (Exception e) {
            Logger.printStackTrace("Video Source Failed", e);
            onVideoError();
        }
    }

    /**
     * 360 videos build their player themselves, and start it here.
     */
    public void onPlayerCreated() {
        play();
    }

    /**
     * Runs before a 360 video's source is set, when the renderer is ready for hotspots: they are
     * handed to the screen, once.
     */
    public void prepareForVideoSource() {
        if (!hotspotsSent) {
            hotspotsSent = true;
            sendHotspots();
        }
    }

    /**
     * Each hotspot is sent once its icon has loaded; a hotspot whose icon fails is left out. The
     * hotspots face the viewer at the centre of the sphere.
     */
    private void sendHotspots() {
        // Only VAST campaigns carry hotspots.
        if (!(adCampaign instanceof AdCampaignData)) {
            return;
        }
        List<Hotspot> hotspots = ((AdCampaignData) adCampaign).getVastParser().getHotspots();
        for (final Hotspot hotspot : hotspots) {
            new ImageDownloader(context.getApplicationContext(), hotspot.getIconURL(), new ImageDownloader.Listener() {
                @Override
                public void onFailure(String message) {
                    Logger.e("hotspot icon failed: " + message);
                }

                @Override
                public void onComplete(Object bitmap) {
                    // An icon can finish loading after the ad has closed; it is then dropped.
                    if (adState != STATE_FINISHED) {
                        view.onDataReceived(new AdEventModel(hotspot.getPixelX(), hotspot.getPixelY(), 0, 0, hotspot.getClickURL(), (Bitmap) bitmap));
                    }
                }
            }).execute();
        }
    }

    public void onHotspotClicked(String url) {
        Logger.i("hotspot clicked: " + url);
        handleClick(url, AdActionListener.AdType.AD_TYPE_TELLALIN);
    }

    /**
     * A full-screen ad starts as soon as its video is ready. An out-stream ad waits for its play
     * button (state 3 before the first play, 2 when paused) and resumes by itself only when it was
     * playing (state 1), e.g. after its player was rebuilt.
     */
    public void onPrepared() {
        // Hidden even for a finished ad, so the spinner never stays on screen.
        view.setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        if (adState == STATE_FINISHED) {
            return;
        }
        // A rebuilt player starts at full volume.
        if (muted) {
            view.setVolume(0, 0);
        }

        // Full-screen ads start tracking here; an out-stream ad does not start tracking in this
        // method.
        if (!isOutStream()) {
            startTracking();
            view.resumePlayback();
        } else if (view.getPlayButtonState() == 1) {
            view.resumePlayback();
        }
    }

    /**
     * Starts the ad once: impression-side trackers, the viewability start event, the display
     * callback and the controls. Out-stream players have shown their own playback controls
     * already.
     */
    public void startTracking() {
        // Guard that makes startTracking run once. A call after completion or close does nothing,
        // so extra actions are never added twice.
        if (adState != STATE_NOT_STARTED) {
            return;
        }
        adState = STATE_STARTED;

        // The impression trackers are stored under "Impression", not under a TellalinEvents
        // description.
        trackUrls(eventUrls.get("Impression"));
        fireEvent(TellalinEvents.VIDEO_EVENT_CREATIVE_VIEW);
        fireEvent(TellalinEvents.VIDEO_EVENT_START);
        reportViewability(AnalyticsEvent.AD_EVT_START, 0);
        view.onAdDisplayed();

        // The full-screen controls below are shown only when the ad starts.
        if (!isOutStream()) {
            if (Validator.isUsableString(adCampaign.getVideoClickUrl())) {
                view.setTagVisibility("tellalin_tag_clickthrough_button", View.VISIBLE);
            }

            // Mute state -1 hides the mute button, 1 shows it, and 0 leaves it to the ad player
            // view config.
            switch (Store.getInstance(context.getApplicationContext()).getShowMute()) {
                case -1:
                    view.setTagVisibility("tellalin_tag_mute_button", View.GONE);
                    break;
                case 0:
                    view.setTagVisibility("tellalin_tag_mute_button", AdManager.getInstance().getAdPlayerViewConfig().getShouldAllowMute() ? View.VISIBLE : View.GONE);
                    break;
                case 1:
                    view.setTagVisibility("tellalin_tag_mute_button", View.VISIBLE);
                    break;
            }

            // Branding needs both a Tellalin network and a stored branding url, which is also the
            // click target.
            if (networkInfo.isTellalinNetwork() && Validator.isUsableString(Store.getInstance(context.getApplicationContext()).getBranding())) {
                view.setTagVisibility("tellalin_tag_branding_button", View.VISIBLE);
            }
            view.setTagVisibility("tellalin_tag_video_progress_bar", View.VISIBLE);
            view.setTagVisibility("tellalin_tag_tv_total_duration", View.VISIBLE);
        }

        if (getAdConfig().isRewarded) {
            String incentMessage = Store.getInstance(context.getApplicationContext()).getIncentMessage();
            if (Validator.isUsableString(incentMessage)) {
                view.setTagValue("tellalin_tag_incent_text", incentMessage);
                view.setTagVisibility("tellalin_tag_incent_text", View.VISIBLE);
            }
        }

        if (shouldShowFeedback()) {
            view.setTagVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
        }

        addExtraActions();
    }

    /**
     * One icon per extra action; its tag is the action, which onViewClicked recognises.
     */
    private void addExtraActions() {
        // Each icon takes 40 dp plus 5 dp on each side, so each slot is 50 dp along the row.
        int size = StringUtils.dpToPixels(context, 40);
        int margin = StringUtils.dpToPixels(context, 5);
        for (CampaignTrackers extraAction : adCampaign.getVideoExtraActions()) {
            final ImageView actionView = new ImageView(context);
            // The tag is the action itself; onViewClicked checks for this type before it casts
            // tags to String.
            actionView.setTag(extraAction);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            actionView.setLayoutParams(params);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onViewClicked(v);
                }
            });
            new ImageDownloader(context.getApplicationContext(), extraAction.getIcon(), new ImageDownloader.Listener() {
                @Override
                public void onFailure(String message) {
                    Logger.e("extra action icon failed: " + message);
                }

                @Override
                public void onComplete(Object bitmap) {
                    actionView.setImageBitmap((Bitmap) bitmap);
                }
            }).execute();
            // The view is added at once and stays blank until its icon arrives; a failed icon
            // leaves it blank.
            view.addActionView(actionView);
        }
        // The container is shown only if the screen reports that it holds actions.
        if (view.hasExtraActions()) {
            view.setTagVisibility("tellalin_tag_extra_actions", View.VISIBLE);
        }
    }

    public void onViewClicked(View v) {
        // Must come before the switch, since a CampaignTrackers tag would fail the String cast.
        if (v.getTag() instanceof CampaignTrackers) {
            CampaignTrackers extraAction = (CampaignTrackers) v.getTag();
            Logger.i("extra action clicked: " + extraAction.getAction());
            handleClick(extraAction.getAction(), AdActionListener.AdType.AD_TYPE_TELLALIN);
            StringUtils.sendExtraTrackers(context, extraAction);
            return;
        }

        // Every view passed here must carry a String tag or a CampaignTrackers tag; a null tag
        // throws here.
        switch ((String) v.getTag()) {
            case "tellalin_tag_skip_button":
                skip(true);
                break;
            case "tellalin_tag_mute_button":
                toggleMute();
                break;
            case "tellalin_tag_player_container_ad":
                // A tap on the video counts as a click-through only while the ad plays; a tap on a
                // 360 video goes to its hotspots alone.
                if (adState == STATE_STARTED && !adCampaign.is360()) {
                    openClickThrough();
                }
                break;
            case "tellalin_tag_clickthrough_button":
                openClickThrough();
                break;
            case "tellalin_tag_branding_button":
                handleClick(Store.getInstance(context.getApplicationContext()).getBranding(), AdActionListener.AdType.AD_TYPE_TELLALIN);
                break;
            case "tellalin_tag_os_play_image":
                // The first play fires the play-button trackers; later ones only resume.
                if (!playButtonTracked) {
                    playButtonTracked = true;
                    fireEvent(TellalinEvents.VIDEO_EVENT_PLAY_BUTTON_CLICK);
                }
                view.resumePlayback();
                break;
            case "tellalin_tag_trigger_info_button":
                // The info button toggles the popup: opening it pauses the video, closing it
                // resumes.
                if (view.isInfoPopupShown()) {
                    view.setTagVisibility("tellalin_tag_info_pop_up", View.GONE);
                    resumeVideo();
                } else {
                    pauseVideo();
                    view.setTagVisibility("tellalin_tag_info_pop_up", View.VISIBLE);
                }
                break;
        }
    }

    private void openClickThrough() {
        String clickUrl = adCampaign.getVideoClickUrl();
        if (Validator.isUsableString(clickUrl)) {
            // The view-click trackers fire only when there is a url to open.
            fireEvent(TellalinEvents.VIDEO_EVENT_VIEW_CLICK);
            handleClick(clickUrl, AdActionListener.AdType.AD_TYPE_TELLALIN);
        } else {
            Logger.d("no click url for this video");
        }
    }

    private void toggleMute() {
        muted = !muted;
        int volume = muted ? 0 : 1;
        view.setVolume(volume, volume);
        view.setMuteIcon(muted);
        // Viewability hears of the ad's own mute, separate from the device volume.
        MoatManager.getInstance().getMoatTracker().setVideoMuted(muted);
    }

    /**
     * The video is paused before an action leaves the ad screen.
     */
    @Override
    protected void prepareClick() {
        pauseVideo();
    }

    private void skip(boolean userInitiated) {
        // closeAd below sets STATE_FINISHED, so a second skip cannot fire the skip trackers again.
        if (adState == STATE_FINISHED) {
            return;
        }
        // Must be set before closeAd, which reads it to suppress the stopped event.
        skipped = true;
        stopTimer();
        fireEvent(TellalinEvents.VIDEO_EVENT_SKIP);
        reportViewability(AnalyticsEvent.AD_EVT_SKIPPED, view.getCurrentPosition());
        view.onAdSkipped();
        closeAd(userInitiated);
    }

    /**
     * Ends the ad the way a skip does, when the host ends it.
     */
    public void autoSkip() {
        skip(false);
    }

    private void closeAd(boolean userInitiated) {
        // Trackers fire and the state becomes finished before the screen goes away.
        onClose();
        view.closeAd(userInitiated);
    }

    /**
     * Marks the ad finished; the screen is going away.
     */
    @Override
    public void onClose() {
        super.onClose();
        // Runs while adState still holds its old value, so a started ad can still report stopped.
        onCampaignFinished();
        adState = STATE_FINISHED;
    }

    /**
     * Stops the timers, fires the close trackers once and ends viewability tracking.
     */
    public void onCampaignFinished() {
        stopTimer();
        if (!closeTracked) {
            closeTracked = true;
            fireEvent(TellalinEvents.VIDEO_EVENT_CLOSE);
            // A completed ad is no longer in state 1, so it reports no stopped event.
            if (adState == STATE_STARTED && !skipped) {
                reportViewability(AnalyticsEvent.AD_EVT_STOPPED, view.getCurrentPosition());
            }
        }
        // Not guarded, so this runs on every call.
        MoatManager.getInstance().getMoatTracker().stopVideoTracking();
    }

    public void setAdState(int adState) {
        // Bypasses the guards the other methods apply to state changes.
        this.adState = adState;
    }

    /**
     * Completion: the complete trackers fire, the screen hears of it, a rewarded ad that was not
     * skipped earns its reward when the campaign has reward trackers, and a full-screen ad closes.
     */
    public void onVideoCompleted() {
        if (adState == STATE_FINISHED) {
            return;
        }
        // Leaving state 1 stops updateProgress and makes taps on the video stop counting as
        // click-throughs.
        adState = STATE_COMPLETED;
        // The last tick can fall short of the end, so the ring is filled here.
        view.setTagValue("tellalin_tag_video_progress_bar", "1");
        view.setTagVisibility("tellalin_tag_skip_text", View.GONE);
        fireEvent(TellalinEvents.VIDEO_EVENT_COMPLETE);
        view.onAdPlayedToEnd();

        if (getAdConfig().isRewarded && !skipped) {
            if (Validator.hasTrackers(TellalinEvents.VIDEO_EVENT_GRATIFICATION, adCampaign)) {
                Logger.i("video completed, vc is " + adCampaign.getVc() + "! notify user...");
                fireEvent(TellalinEvents.VIDEO_EVENT_GRATIFICATION);
                view.onAdRewarded();
            } else {
                Logger.i("Not gratifying to user as there is no tracker. vc is " + adCampaign.getVc());
            }
        }

        if (!isOutStream()) {
            // An out-stream ad stays on screen after it completes.
            closeAd(false);
        }
    }

    /**
     * The screen hears of the failure; a full-screen ad then closes, an out-stream one is torn
     * down by its own failure path.
     */
    public void onVideoError() {
        if (adState == STATE_FINISHED) {
            return;
        }
        stopTimer();
        view.setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        view.onAdPlaybackFailed();
        if (!isOutStream()) {
            closeAd(false);
        }
    }

    /**
     * Buffering progress on players that report no buffering info: the spinner shows while the
     * video waits for data.
     */
    public void onBufferingUpdate(int percent) {
        if (percent < 100 && !view.isPlaying() && view.isPlaybackActive()) {
            view.setTagVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
        } else {
            view.setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
        }
    }

    public void onInfo(int what) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                view.setTagVisibility("tellalin_tag_buffer_progress_bar", View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                view.setTagVisibility("tellalin_tag_buffer_progress_bar", View.GONE);
                break;
        }
    }

    /**
     * Runs the progress timer over the remaining time; the haptic mode is handed to BaseCard.
     */
    public void startProgressTimer(int remainingMillis, int hapticMode) {
        if (adState == STATE_FINISHED) {
            return;
        }
        startTimerWithMode(remainingMillis, hapticMode);
    }

    public void stopProgressUpdates() {
        stopTimer();
    }

    @Override
    protected void onTimerTick(long timeMillisecond) {
        updateProgress();
    }

    @Override
    protected void onTimerFinished() {
        updateProgress();
    }

    /**
     * From the player's position: the ring and the remaining seconds, the end-card prefetch, the
     * quartile trackers and the skip countdown. For example at 12 s of 30 s the ring is at 0.4, the
     * text reads 18 and the first quartile has fired.
     */
    private void updateProgress() {
        int duration = view.getVideoDuration();
        int position = view.getCurrentPosition();
        // A duration of 0 would divide by zero; progress is also shown only while the ad is
        // started.
        if (duration <= 0 || adState != STATE_STARTED) {
            return;
        }

        view.setTagValue("tellalin_tag_video_progress_bar", String.valueOf((float) position / duration));
        // Rounds up: 18,001 ms left reads 19. A position past the duration reads 0, not a negative
        // number.
        int remainingSeconds = (int) Math.ceil((duration - position) / 1000.0);
        view.updateTagText("tellalin_tag_tv_total_duration", String.valueOf(Math.max(remainingSeconds, 0)));

        // The long cast keeps position * 100 from overflowing int past about 21,474,836 ms.
        int percent = (int) ((long) position * 100 / duration);
        prefetchHtmlCard(context, percent);

        // These checks run in order, so a tick that jumps from 10% to 80% fires all three
        // quartiles in order.
        if (percent >= 25 && quartile < 1) {
            quartile = 1;
            fireEvent(TellalinEvents.VIDEO_EVENT_FIRST_QUARTILE);
            reportViewability(AnalyticsEvent.AD_EVT_FIRST_QUARTILE, position);
        }
        if (percent >= 50 && quartile < 2) {
            quartile = 2;
            fireEvent(TellalinEvents.VIDEO_EVENT_MID_POINT);
            reportViewability(AnalyticsEvent.AD_EVT_MID_POINT, position);
        }
        if (percent >= 75 && quartile < 3) {
            quartile = 3;
            fireEvent(TellalinEvents.VIDEO_EVENT_THIRD_QUARTILE);
            reportViewability(AnalyticsEvent.AD_EVT_THIRD_QUARTILE, position);
        }

        // When skipTimeMillis is 0 or less, no skip text or button is ever shown.
        if (skipTimeMillis > 0) {
            if (position < skipTimeMillis) {
                // Skip at 5000 ms and position 3200 gives ceil(1.8) = 2, shown as "Skip in 2".
                int skipSeconds = (int) Math.ceil((skipTimeMillis - position) / 1000.0);
                view.updateTagText("tellalin_tag_skip_text", "Skip in " + skipSeconds);
                view.setTagVisibility("tellalin_tag_skip_text", View.VISIBLE);
            } else {
                view.setTagVisibility("tellalin_tag_skip_text", View.GONE);
                // Nothing here hides the button again once it is shown.
                view.setTagVisibility("tellalin_tag_skip_button", View.VISIBLE);
            }
        }

        // A gesture item due at this position starts listening; it pauses the video meanwhile.
        GestureManager immersionEngine = AdManager.getInstance().getImmersionEngine();
        // A gesture engine that is already active is not activated again.
        if (immersionEngine != null && !immersionEngine.isActive()) {
            immersionEngine.activate(position);
        }
    }

    public void pauseVideo() {
        view.pausePlayback();
    }

    /**
     * Resumes after the info popup or a gesture; a video already playing is left alone.
     */
    public void resumeVideo() {
        if (adState != STATE_FINISHED && !view.isPlaying()) {
            view.resumePlayback();
        }
    }

    /**
     * Resumes a started ad, e.g. when an out-stream player scrolls back into view.
     */
    public void resumePlayback() {
        // Unlike resumeVideo, this resumes only a started ad, not a completed one.
        if (adState == STATE_STARTED) {
            view.resumePlayback();
        }
    }

    public void stopPlayback() {
        stopTimer();
        if (view.isPlaying()) {
            view.pausePlayback();
        }
    }

    /**
     * Sends the report for this offer and closes the ad, as the other ad screens do. Without a
     * stored advertising id or an offer id nothing is sent and the ad stays open.
     */
    public void submitFeedback(String feedbackReasonType, String feedbackReasonDesc, String feedbackCategory) {
        if (Store.getInstance(context).getAdId().length() == 0) {
            Logger.d("Unable to get advertisingId,will not call submitFeedback api");
            return;
        }
        String offerId = adCampaign.getOfferId();
        if (!Validator.isUsableString(offerId)) {
            Logger.e("Failed to find offer id for submit feedback");
            return;
        }
        FeedbackRequest feedbackRequest = new FeedbackRequest();
        feedbackRequest.setTag(feedbackReasonType);
        feedbackRequest.setReason(feedbackReasonDesc);
        feedbackRequest.setFunctionName(feedbackCategory);
        feedbackRequest.setOfferId(offerId);
        feedbackRequest.setType("0");
        new SubmitFeedbackTask(context.getApplicationContext(), feedbackRequest).execute();
        // Playback stops before the ad closes.
        stopPlayback();
        // Feedback counts as a user-initiated close.
        closeAd(true);
    }

    /**
     * The screen went to the background: progress stops and the idle text says the video is
     * paused.
     */
    public void onIdle() {
        stopTimer();
        // The idle notice is shown only for an ad that is playing its video.
        if (adState == STATE_STARTED) {
            view.setIdleText(Store.getInstance(context.getApplicationContext()).getViewabilityText());
            view.setTagVisibility("tellalin_tag_device_idle", View.VISIBLE);
        }
    }

    /**
     * Back on screen: the idle text goes, and the device volume is watched so the mute icon shows
     * the ad as muted while the device volume is 0.
     */
    public void registerObserver() {
        view.setTagVisibility("tellalin_tag_device_idle", View.GONE);
        // Registered once; repeat calls only hide the idle notice.
        if (volumeObserver == null) {
            volumeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Raising the device volume does not undo the ad's own mute.
                    boolean silent = muted || audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
                    view.setMuteIcon(silent);
                    MoatManager.getInstance().getMoatTracker().setVideoMuted(silent);
                }
            };
            // Watching all of Settings.System with descendants catches volume changes, but
            // onChange also runs for any other setting.
            context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        }
    }

    public void unregisterObserver() {
        if (volumeObserver != null) {
            context.getContentResolver().unregisterContentObserver(volumeObserver);
            // Cleared so that a later registerObserver can register again.
            volumeObserver = null;
        }
    }

    /**
     * The screen is destroyed: timers, observer and viewability tracking end.
     */
    public void release() {
        unregisterObserver();
        // Same order as onClose: trackers fire before the state becomes finished.
        onCampaignFinished();
        adState = STATE_FINISHED;
    }

    @Override
    public void onPause() {
        pauseVideo();
    }

    @Override
    public void onResume() {
        resumeVideo();
    }

    @Override
    public void onCloseRequested() {
        // A close requested by the host counts as a skip the user did not start.
        autoSkip();
    }

    @Override
    public AdOverlay createJsInterface() {
        // The video card gives its view no JavaScript interface.
        return null;
    }
}
