/*
 * Places an out-stream video ad inside a host ViewGroup. setup stores the container and the
 * activity, then attachPlayer builds the player layout once, sets the container to 300 pixels high
 * and adds the player to it; further attachPlayer calls change nothing. When the view is created
 * the scroll listener is installed and the video starts only if the base pixel check finds the
 * player on screen, else the player is marked as paused by scroll. A layout listener on the player
 * reapplies the video area's size each time the device orientation changes.
 */
package com.tellalin.sdk.userinterface.view.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.tellalin.sdk.osvad.TellalinOutStreamAdPlayerLayout;

public class ViewGroupOutStreamAdFragment extends OutStreamAdFragment {

    private int orientation;

    private Context context;

    private ViewGroup container;

    /**
     * True only on the first call after the orientation changes, since the new value is stored at
     * once.
     */
    private boolean orientationChanged() {
        boolean changed = false;
        int currentOrientation = context.getResources().getConfiguration().orientation;
        if (orientation != currentOrientation) {
            orientation = currentOrientation;
            changed = true;
        }

        return changed;
    }

    /**
     * Must run before attachPlayer, which reads both container and context.
     */
    public void setup(ViewGroup container, Activity activity) {
        context = activity;
        this.container = container;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Seeds the orientation baseline, so the first layout pass does not count as a change.
        orientation = context.getResources().getConfiguration().orientation;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoLayout.setLayoutParams(params);

        // Needs playerLayout, so attachPlayer must already have run by the time the view is
        // created.
        playerLayout.setScrollListener();

        // started keeps setupSurface to a single call even if the view is created again.
        if (isPlayerVisible() && !started) {
            started = true;
            setupSurface();
        } else {
            playerLayout.isPausedDuetoScroll = true;
        }
    }


    public void attachPlayer() {
        if (playerLayout == null) {
            playerLayout = new TellalinOutStreamAdPlayerLayout(context, ViewGroupOutStreamAdFragment.this);
            playerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Once per orientation switch, the same centred 300-pixel video layout
                            // is reapplied for either orientation.
                            if (orientationChanged()) {
                                int orientation = context.getResources().getConfiguration().orientation;
                                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    if (videoLayout != null) {
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
                                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        videoLayout.setLayoutParams(params);
                                    }
                                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    if (videoLayout != null) {
                                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
                                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        videoLayout.setLayoutParams(params);
                                    }
                                }
                            }
                        }
                    });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300);
            playerLayout.setLayoutParams(params);
            // The container's own params are edited in place and set again, so the container's
            // height becomes 300 pixels to match the player.
            ViewGroup.LayoutParams surfaceParam = container.getLayoutParams();
            surfaceParam.height = 300;
            container.setLayoutParams(surfaceParam);

            playerLayout.setId(1012);
            container.addView(playerLayout);
        }
    }

}
