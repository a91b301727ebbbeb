/*
 * Builds the whole video player screen in code as two full-screen layers: the player container
 * with the video surface, and above it a layer of controls placed by RelativeLayout rules. The
 * surface is resized to the video's aspect ratio by fitVideoView, which runs when
 * setVideoAspectRatio supplies a ratio, when the container changes size and after an orientation
 * change; videoAspectRatio is the state these share. The other methods animate controls or fill in
 * their text, keyed by the tags set here, and cleanUp stops animations and drops the extra actions
 * when the player is torn down.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalin.sdk.userinterface.view.icons.ProgressRingDrawable;
import com.tellalin.sdk.userinterface.view.icons.ViewIcons;
import com.tellalin.sdk.utils.StringUtils;

/**
 * Video player screen built in code. The player container holds the video surface (a
 * GLSurfaceView for 360 videos, a plain SurfaceView otherwise), kept at the video's aspect ratio.
 * The screen layout lies over it and holds every control: play button, skip text and button,
 * incent and idle texts, mute button, progress ring with the remaining time, buffering spinner,
 * click-through and branding buttons, extra actions, info button and feedback popup, and the 360
 * badge. All controls start hidden; the presenter shows them through the fragment.
 */
public class TellalinVideoLayout extends RelativeLayout {
    /**
     * Bottom layer; it holds only the video surface, whose size fitVideoView computes from this
     * container's width and height.
     */
    private final RelativeLayout playerContainer;
    private final SurfaceView videoView;
    /**
     * Top layer over the video; every control is a child of it.
     */
    private final RelativeLayout screenLayout;
    private final TellalinCustomPlayButton playButton;
    private final TextView skipText;
    private final ImageView skipButton;
    private final TextView incentText;
    private final TextView idleText;
    private final ImageView muteButton;
    private final RelativeLayout progressContainer;
    private final View videoProgressBar;
    /**
     * The same instance is drawn as videoProgressBar's background and is also exposed through a
     * getter.
     */
    private final ProgressRingDrawable progressDrawable;
    private final TextView durationText;
    private final ProgressBar bufferProgress;
    private final TextView clickThroughView;
    private final TextView brandingButton;
    private final LinearLayout videoAction;
    private final ImageView imgBtnTriggerInfoPopUp;
    private final InfoPopupView infoPopupView;
    private final TextView imgIcon360;
    /**
     * Width divided by height; 0 means not known yet, and fitVideoView then lets the surface fill
     * the container.
     */
    private float videoAspectRatio = 0;

    public TellalinVideoLayout(Context context, boolean is360) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.BLACK);
        // Shared 5 dp gap; several right-hand controls use 10 dp on the screen-edge side instead.
        int margin = dp(5);

        playerContainer = new RelativeLayout(context);
        playerContainer.setTag("tellalin_tag_player_container_ad");
        addView(playerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // A GLSurfaceView is a SurfaceView, so the holder getter serves both kinds.
        videoView = is360 ? new GLSurfaceView(context) : new SurfaceView(context);
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Centring keeps a fitted surface in the middle, so any unused space forms equal bars on
        // both sides.
        videoParams.addRule(CENTER_IN_PARENT);
        playerContainer.addView(videoView, videoParams);
        // Only a real size change refits: fitVideoView's setLayoutParams causes another layout of
        // the container at the same size, which this check then ignores instead of refitting
        // again.
        playerContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    fitVideoView();
                }
            }
        });

        // Added after the player container, so RelativeLayout draws every control over the video.
        screenLayout = new RelativeLayout(context);
        addView(screenLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        bufferProgress = new ProgressBar(context);
        bufferProgress.setTag("tellalin_tag_buffer_progress_bar");
        bufferProgress.setIndeterminate(true);
        bufferProgress.setVisibility(GONE);
        LayoutParams bufferParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        bufferParams.addRule(CENTER_IN_PARENT);
        screenLayout.addView(bufferProgress, bufferParams);

        playButton = new TellalinCustomPlayButton(context);
        playButton.setTag("tellalin_tag_os_play_image");
        playButton.setVisibility(GONE);
        // A 60 dp square in the centre, a spot it shares with the spinner (added before, drawn
        // below) and the idle text (added after, drawn above).
        LayoutParams playParams = new LayoutParams(dp(60), dp(60));
        playParams.addRule(CENTER_IN_PARENT);
        screenLayout.addView(playButton, playParams);

        idleText = newText(context, 16);
        idleText.setTag("tellalin_tag_device_idle");
        idleText.setGravity(Gravity.CENTER);
        idleText.setBackgroundColor(Color.parseColor("#80000000"));
        LayoutParams idleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        idleParams.addRule(CENTER_IN_PARENT);
        screenLayout.addView(idleText, idleParams);

        skipText = newText(context, 14);
        // An id is required because incentText is placed BELOW this view, and RelativeLayout rules
        // refer to their anchors by id only.
        skipText.setId(View.generateViewId());
        skipText.setTag("tellalin_tag_skip_text");
        LayoutParams skipTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        skipTextParams.addRule(ALIGN_PARENT_TOP);
        skipTextParams.addRule(ALIGN_PARENT_RIGHT);
        skipTextParams.setMargins(margin, margin, dp(10), margin);
        screenLayout.addView(skipText, skipTextParams);

        // Occupies the same top-right corner as the skip text, with a 10 dp top margin instead of
        // 5.
        skipButton = new ImageView(context);
        skipButton.setTag("tellalin_tag_skip_button");
        skipButton.setImageBitmap(ViewIcons.getCloseIcon());
        skipButton.setVisibility(GONE);
        LayoutParams skipButtonParams = new LayoutParams(dp(30), dp(30));
        skipButtonParams.addRule(ALIGN_PARENT_TOP);
        skipButtonParams.addRule(ALIGN_PARENT_RIGHT);
        skipButtonParams.setMargins(margin, dp(10), dp(10), margin);
        screenLayout.addView(skipButton, skipButtonParams);

        incentText = newText(context, 12);
        incentText.setTag("tellalin_tag_incent_text");
        LayoutParams incentParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        incentParams.addRule(ALIGN_PARENT_RIGHT);
        incentParams.addRule(BELOW, skipText.getId());
        incentParams.setMargins(margin, margin, dp(10), margin);
        screenLayout.addView(incentText, incentParams);

        // A text badge built whatever is360 is; like every newText view it stays hidden until a
        // caller shows it.
        imgIcon360 = newText(context, 12);
        imgIcon360.setText("360\u00b0");
        LayoutParams icon360Params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        icon360Params.addRule(ALIGN_PARENT_TOP);
        icon360Params.addRule(CENTER_HORIZONTAL);
        icon360Params.setMargins(margin, dp(10), margin, margin);
        screenLayout.addView(imgIcon360, icon360Params);

        // A vertical column at the right edge, centred vertically, that starts empty; cleanUp
        // removes whatever views were added to it.
        videoAction = new LinearLayout(context);
        videoAction.setTag("tellalin_tag_extra_actions");
        videoAction.setOrientation(LinearLayout.VERTICAL);
        videoAction.setVisibility(GONE);
        LayoutParams actionParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        actionParams.addRule(ALIGN_PARENT_RIGHT);
        actionParams.addRule(CENTER_VERTICAL);
        actionParams.setMargins(margin, margin, dp(10), margin);
        screenLayout.addView(videoAction, actionParams);

        muteButton = new ImageView(context);
        // Given an id so RelativeLayout rules can anchor other views to it.
        muteButton.setId(View.generateViewId());
        muteButton.setTag("tellalin_tag_mute_button");
        muteButton.setImageBitmap(ViewIcons.getUnmutedIcon());
        muteButton.setVisibility(GONE);
        LayoutParams muteParams = new LayoutParams(dp(30), dp(30));
        muteParams.addRule(ALIGN_PARENT_BOTTOM);
        muteParams.addRule(ALIGN_PARENT_RIGHT);
        muteParams.setMargins(0, 0, margin, margin);
        screenLayout.addView(muteButton, muteParams);

        // The fragment re-anchors this container next to or in place of the mute button.
        progressContainer = new RelativeLayout(context);
        // Starts in exactly the mute button's 30 dp bottom-right slot, so the two overlap until
        // this container is moved.
        LayoutParams progressParams = new LayoutParams(dp(30), dp(30));
        progressParams.addRule(ALIGN_PARENT_BOTTOM);
        progressParams.addRule(ALIGN_PARENT_RIGHT);
        progressParams.setMargins(0, 0, margin, margin);
        screenLayout.addView(progressContainer, progressParams);

        // Translucent white ring with a solid white arc over a translucent black fill, drawn with
        // a 3 dp stroke.
        progressDrawable = new ProgressRingDrawable.ProgressRingBuilder()
                .setStrokeWidth(dp(3))
                .setRingColor(Color.parseColor("#80ffffff"))
                .setArcColor(Color.WHITE)
                .setFillColor(Color.parseColor("#80000000"))
                .build();
        videoProgressBar = new View(context);
        videoProgressBar.setTag("tellalin_tag_video_progress_bar");
        videoProgressBar.setBackground(progressDrawable);
        // INVISIBLE keeps it laid out at the container's full 30 dp, so the ring already has its
        // size when it is shown.
        videoProgressBar.setVisibility(INVISIBLE);
        progressContainer.addView(videoProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        durationText = newText(context, 10);
        durationText.setTag("tellalin_tag_tv_total_duration");
        durationText.setGravity(Gravity.CENTER);
        // Fills the same container as the ring and is centred, so the remaining-time text sits
        // inside the ring; added second, it draws above it.
        progressContainer.addView(durationText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        clickThroughView = newText(context, 14);
        clickThroughView.setTag("tellalin_tag_clickthrough_button");
        // Default label, which setTagText with the click-through tag replaces.
        clickThroughView.setText("Learn more");
        clickThroughView.setBackgroundColor(Color.parseColor("#80000000"));
        clickThroughView.setPadding(dp(8), dp(4), dp(8), dp(4));
        LayoutParams clickThroughParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        clickThroughParams.addRule(ALIGN_PARENT_BOTTOM);
        clickThroughParams.addRule(CENTER_HORIZONTAL);
        clickThroughParams.setMargins(margin, margin, margin, margin);
        screenLayout.addView(clickThroughView, clickThroughParams);

        brandingButton = newText(context, 10);
        brandingButton.setTag("tellalin_tag_branding_button");
        LayoutParams brandingParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        brandingParams.addRule(ALIGN_PARENT_BOTTOM);
        brandingParams.addRule(ALIGN_PARENT_LEFT);
        brandingParams.setMargins(dp(10), margin, margin, margin);
        screenLayout.addView(brandingButton, brandingParams);

        infoPopupView = new InfoPopupView(context);
        // The popup is given screenLayout rather than this view, so the returned info button sits
        // in the control layer with the other controls.
        imgBtnTriggerInfoPopUp = infoPopupView.addWithInfoButton(screenLayout);
    }

    /**
     * Every text control is made here: white, sized in sp (TextView's default unit) and GONE until
     * a caller shows it.
     */
    private TextView newText(Context context, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(sizeSp);
        textView.setVisibility(GONE);
        return textView;
    }

    /**
     * Converts a dp size to pixels for this view's context; getContext() is already valid in the
     * constructor once super() has run.
     */
    private int dp(int dp) {
        return StringUtils.dpToPixels(getContext(), dp);
    }

    /**
     * Sizes the video view to the largest box of the video's aspect ratio that fits the player
     * container, e.g. a 16:9 video in a 1080 x 1920 portrait container gets 1080 x 607. Before the
     * ratio is known the view fills the container.
     */
    private void fitVideoView() {
        int containerWidth = playerContainer.getWidth();
        int containerHeight = playerContainer.getHeight();
        // The cast holds because the surface was added with RelativeLayout params.
        LayoutParams params = (LayoutParams) videoView.getLayoutParams();
        // Width and height are 0 before the container's first layout, and a ratio of 0 or below
        // means unknown; in both cases the surface falls back to filling the container.
        if (videoAspectRatio <= 0 || containerWidth == 0 || containerHeight == 0) {
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
        } else if ((float) containerWidth / containerHeight > videoAspectRatio) {
            params.height = containerHeight;
            params.width = (int) (containerHeight * videoAspectRatio);
        } else {
            // The container is as wide as the video or narrower, so the surface is fitted to the
            // width; the int cast drops the fraction, so 607.5 becomes 607.
            params.width = containerWidth;
            params.height = (int) (containerWidth / videoAspectRatio);
        }
        videoView.setLayoutParams(params);
    }

    /**
     * Out-stream players get their size from the host, full-screen ones fill the screen; in both
     * the video is then fitted into the player at this ratio.
     */
    public void setVideoAspectRatio(float ratio, boolean outStream) {
        // A NaN or infinite ratio, such as a 0 / 0 or x / 0 division gives, is stored as 0, so the
        // video fills the container instead of getting an unusable size.
        if (Float.isNaN(ratio) || Float.isInfinite(ratio)) {
            ratio = 0;
        }
        this.videoAspectRatio = ratio;
        fitVideoView();
    }

    /**
     * Refits the video once the player has been laid out for the new orientation. Both kinds of
     * player are refitted the same way.
     */
    public void onOrientationChanged(int orientation, boolean outStream) {
        // Posting runs the refit after the work already queued on the main thread, such as the
        // layout for the new orientation, so the container's width and height are current when
        // read.
        post(new Runnable() {
            @Override
            public void run() {
                fitVideoView();
            }
        });
    }

    public void animateSkipText(TextView skipTextView) {
        // One blink: alpha rises from 0.2 to 1 over 500 ms, then REVERSE with one repeat brings it
        // back down over another 500 ms; without fillAfter the view is fully opaque again
        // afterwards.
        AlphaAnimation blink = new AlphaAnimation(0.2f, 1.0f);
        blink.setDuration(500);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(1);
        skipTextView.startAnimation(blink);
    }

    public void animateIn(View view, int durationMs) {
        // An alpha animation changes only how the view is drawn, so the view must already be
        // VISIBLE for the fade to show; showIncentText sets visibility first for that reason.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(durationMs);
        view.startAnimation(fadeIn);
    }

    /**
     * The incent text is shown under the skip text, fading in.
     */
    public void showIncentText(TextView skipTextView, TextView incentTextView) {
        LayoutParams params = (LayoutParams) incentTextView.getLayoutParams();
        // Same rule as in the constructor; setting the params again makes RelativeLayout lay the
        // text out anew under the skip text.
        params.addRule(BELOW, skipTextView.getId());
        incentTextView.setLayoutParams(params);
        incentTextView.setVisibility(VISIBLE);
        animateIn(incentTextView, 500);
    }

    public void setTagText(String tag, String text) {
        // Keys are the tags set on the text views in the constructor; an unknown tag, or the tag
        // of a non-text control, is ignored, and a null tag throws NullPointerException from the
        // string switch.
        switch (tag) {
            case "tellalin_tag_skip_text":
                skipText.setText(text);
                break;
            case "tellalin_tag_tv_total_duration":
                durationText.setText(text);
                break;
            case "tellalin_tag_incent_text":
                incentText.setText(text);
                break;
            case "tellalin_tag_device_idle":
                idleText.setText(text);
                break;
            case "tellalin_tag_branding_button":
                brandingButton.setText(text);
                break;
            case "tellalin_tag_clickthrough_button":
                clickThroughView.setText(text);
                break;
        }
    }

    /**
     * Stops running animations, closes the popup and drops the extra action views before the
     * player goes away.
     */
    public void cleanUp() {
        // clearAnimation cancels any running fade or blink on each of these views, such as the
        // skip-text blink or the incent fade-in.
        screenLayout.clearAnimation();
        skipText.clearAnimation();
        skipButton.clearAnimation();
        incentText.clearAnimation();
        infoPopupView.clearAnimation();
        infoPopupView.setVisibility(GONE);
        // Empties the action column, so this layout no longer holds the views that were added to
        // it.
        videoAction.removeAllViews();
    }

    public SurfaceHolder getTellalinSurfaceholder() {
        return videoView.getHolder();
    }

    public View getTellalinVideoView() {
        return videoView;
    }

    public View getTellalinPlayerContainer() {
        return playerContainer;
    }

    public ViewGroup getScreenLayout() {
        return screenLayout;
    }

    public TellalinCustomPlayButton getOSPlayButton() {
        return playButton;
    }

    public TextView getTellalinSkipText() {
        return skipText;
    }

    public View getTellalinSkipButton() {
        return skipButton;
    }

    public TextView getTellalinIncentText() {
        return incentText;
    }

    public TextView getTellalinIdleText() {
        return idleText;
    }

    public ImageView getTellalinMuteButton() {
        return muteButton;
    }

    public View getTellalinRltvProgressContainer() {
        return progressContainer;
    }

    public View getTellalinVideoProgressBar() {
        return videoProgressBar;
    }

    public ProgressRingDrawable getTellalinProgressDrawable() {
        return progressDrawable;
    }

    public TextView getTellalinDurationText() {
        return durationText;
    }

    public View getTellalinVideoBufferProgress() {
        return bufferProgress;
    }

    public View getTellalinClickThroughView() {
        return clickThroughView;
    }

    public View getTellalinBrandingButton() {
        return brandingButton;
    }

    public ViewGroup getTellalinVideoAction() {
        return videoAction;
    }

    public ImageView getImgBtnTriggerInfoPopUp() {
        return imgBtnTriggerInfoPopUp;
    }

    public InfoPopupView getTellalinInfoPopupView() {
        return infoPopupView;
    }

    public View getImgIcon360() {
        return imgIcon360;
    }
}
