/*
 * Overlays an out-stream video player onto a slot in a host web page. initAgent wraps the page's
 * WebView in an agent whose listener drives the rest: when the page script reports ready it sets
 * the scale and adds the player into the WebView, and each resize report moves and sizes the
 * player to the slot's pixel bounds. Listener work is handed to Validator.runOnActivity with the
 * stored activity, and agentReady blocks bound updates until the script has reported ready.
 * Playback starts from those bound updates once the slot is visible and the play button is in
 * state 1.
 */
package com.tellalin.sdk.userinterface.view.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.osvad.OsVadAgent;
import com.tellalin.sdk.osvad.OsVadAgentListener;
import com.tellalin.sdk.osvad.TellalinOutStreamAdPlayerLayout;
import com.tellalin.sdk.utils.Validator;

public class WebViewOutStreamAdFragment extends OutStreamAdFragment {
    /**
     * Set by the script-ready callback; bound updates that arrive before it are only logged.
     */
    private boolean agentReady = false;
    /**
     * Context from onAttach, or the Activity given to initAgent or resumeAgent; it is cast to
     * Activity for display metrics and for posting work.
     */
    private Context activity;
    private OsVadAgent agent;

    private void updateAgentScale(float scale) {
        // Sends a square side equal to the shorter screen dimension and the 300-pixel player
        // height, both divided by the page scale: a 1080 by 1920 screen at scale 2.0 gives 540 and
        // 150.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) activity).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float height = metrics.heightPixels;
        float width = metrics.widthPixels;

        float squareSide = Math.min(width, height);
        agent.updateScreenSize(squareSide / scale, 300 / scale);
    }

    private void updatePlayerBounds(Rect playbackRect) {
        if (!agentReady) {
            Logger.e("cannot play video as agent is not ready!");
        } else {

            if (playerLayout != null) {

                // Height is at least 300 pixels: a slot 200 high is drawn 300 high at the same
                // position and width, while one 400 high keeps 400.
                if (playbackRect.height() > 300) {
                    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(playbackRect.width(), playbackRect.height(), playbackRect.left, playbackRect.top);
                    playerLayout.setLayoutParams(params);
                } else {
                    AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(playbackRect.width(), 300, playbackRect.left, playbackRect.top);
                    playerLayout.setLayoutParams(params);
                }

                // Only with the play button in state 1: the surface is set up the first time the
                // player is visible, and the player is marked paused by scroll when it is not;
                // visible and already started does nothing here.
                if (videoLayout.getOSPlayButton().getState() == 1) {
                    if (isPlayerVisible() && !started) {
                        started = true;
                        setupSurface();
                    } else if (!isPlayerVisible()) {
                        playerLayout.isPausedDuetoScroll = true;
                    }
                }
            }
        }
    }


    public void resumeAgent(Activity activity) {
        this.activity = activity;
        // Requires initAgent to have run, since agent is created there.
        agent.resume();
    }

    public void initAgent(final Activity activity, WebView webView) {
        this.activity = activity;
        agent = new OsVadAgent(activity, webView, new OsVadAgentListener() {
            @Override
            public void onScriptReady() {
                Logger.i("osvad script init done!");
                // Marked ready before the scale and attach work is posted, so the bounds reports
                // that follow are accepted.
                agentReady = true;
                Validator.runOnActivity(new Runnable() {
                    @Override
                    public void run() {
                        updateAgentScale(agent.getWebView().getScale());
                        attachPlayerToWebView();
                    }
                }, (Activity) WebViewOutStreamAdFragment.this.activity);
            }

            @Override
            public void onWebViewResized(int posX, int posY, int width, int height, final float scale) {
                Logger.i("WV Resized:  posX " + posX + " posY " + posY + " width " + width + " height " + height);
                // Page coordinates are multiplied by the scale to get pixels; the Rect's right and
                // bottom are the slot's far edges, x + width and y + height.
                final Rect rect = new Rect((int) (posX * scale), (int) (posY * scale), (int) ((posX + width) * scale), (int) ((posY + height) * scale));
                Logger.i("WV Resized:after scaling " + rect);

                Validator.runOnActivity(new Runnable() {
                    @Override
                    public void run() {
                        // Bounds are applied first, then the scale, for each resize report.
                        updatePlayerBounds(rect);
                        updateAgentScale(scale);
                    }
                }, activity);
            }

            @Override
            public void onVisibilityChanged(boolean isVisible) {
                Logger.i("is osvad agent visible on web page: " + isVisible);
            }
        }, Logger.getShouldLog());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = context;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLayout.setLayoutParams(params);

        // Expects playerLayout to exist, so the player must be attached to the WebView before this
        // view is created.
        playerLayout.setScrollListener();
    }

    @Override
    public void destroyPlayer() {
        super.destroyPlayer();

        // After the base player teardown, the agent's WebView goes through the same
        // clear-and-destroy steps, with destroy only above KITKAT.
        if (agent != null && agent.getWebView() != null) {
            agent.getWebView().clearHistory();
            agent.getWebView().setWebChromeClient(null);
            agent.getWebView().setWebViewClient(null);
            agent.getWebView().loadUrl("about:blank");
            agent.getWebView().onPause();
            agent.getWebView().removeAllViews();
            agent.getWebView().destroyDrawingCache();

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                agent.getWebView().destroy();
            }
        }
    }

    public void attachPlayerToWebView() {

        // The first call once the campaign is in (the page may be ready before it) adds the player
        // to the WebView; every call asks the page for the slot's bounds.
        if (playerLayout == null && getArguments() != null) {
            playerLayout = new TellalinOutStreamAdPlayerLayout(activity, this);
            playerLayout.setBackgroundColor(Color.BLACK);
            playerLayout.setId(1012);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
            playerLayout.setLayoutParams(params);
            // Added straight into the WebView's children, which is why the resize path places it
            // with AbsoluteLayout params at the slot's position.
            agent.getWebView().addView(playerLayout);
        }
        agent.refresh();
    }
}
