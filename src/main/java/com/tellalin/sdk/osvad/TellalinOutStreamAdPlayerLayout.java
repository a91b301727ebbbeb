/*
 * Hosts an out-stream ad fragment inside a RelativeLayout and drives its playback from scrolling.
 * On the first attach to a window, the fragment is added into this layout through the Activity's
 * FragmentManager, so the layout needs an id and its context must be an Activity. After
 * setScrollListener registers the listener, every scroll runs changePlayerState. destroyPlayer,
 * also reached on detach from a non-adapter parent, removes the fragment, closes the ad,
 * unregisters the listener and hides the view.
 */
package com.tellalin.sdk.osvad;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.userinterface.view.video.OutStreamAdFragment;

@Keep
public class TellalinOutStreamAdPlayerLayout extends RelativeLayout {

    /**
     * Set only when a scroll hid a playing player, so a pause the user made is not undone by
     * scrolling back.
     */
    public boolean isPausedDuetoScroll = false;
    private Context context;

    private OutStreamAdFragment player;

    /**
     * Leaves player null, so the playback methods do nothing and attaching adds no fragment.
     */
    public TellalinOutStreamAdPlayerLayout(Context context) {
        super(context);
    }

    public TellalinOutStreamAdPlayerLayout(@NonNull Context context, OutStreamAdFragment player) {
        super(context);
        this.context = context;
        this.player = player;
    }

    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            changePlayerState();
        }
    };

    /**
     * Runs on every scroll: first pass starts playback, later passes pause when isPlayerVisible is
     * false in state 1 and resume from state 2 only if the pause came from scrolling.
     */
    private void changePlayerState() {
        // Nothing happens until a campaign has been delivered to the fragment.
        if (player != null && player.getAdCampaign() != null) {
            if (player.isPlayerVisible()) {
                // The first visible scroll starts playback through setupSurface rather than
                // onPlayClicked.
                if (!player.started) {
                    player.started = true;
                    this.isPausedDuetoScroll = false;
                    player.setupSurface();
                } else {
                    // Example: the player is scrolled out of view in state 1, so it is paused and
                    // the flag becomes true. When it is scrolled back in state 2, it resumes and
                    // the flag is cleared.
                    if (player.getPlayButtonState() == 2 && isPausedDuetoScroll) {
                        player.onPlayClicked();
                        this.isPausedDuetoScroll = false;
                    }
                }
            } else {
                if (player.getPlayButtonState() == 1) {
                    player.onPauseClicked();
                    this.isPausedDuetoScroll = true;
                }
            }
        }
    }

    public void destroyPlayer() {
        if (player != null) {
            // Removing the fragment throws IllegalStateException once the Activity is destroyed.
            // The exception is caught so that closeAd still runs.
            try {
                ((Activity) this.context).getFragmentManager().beginTransaction().remove(player).commit();
            } catch (IllegalStateException e) {
                Logger.printStackTrace("User exit app : Activity has been destroyed", e);
            }
            player.closeAd(true);
        }
        this.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        setVisibility(GONE);
    }

    private boolean isAttached = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Guarded so re-attaching the same view, such as after a recycle, does not add the
        // fragment a second time; a layout made without a player has none to add.
        if(!isAttached && player != null) {
            isAttached = true;
            ((Activity) this.context).getFragmentManager().beginTransaction().add(this.getId(), player).commit();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Inside an AdapterView, such as a ListView, detaching happens on recycling, so the player
        // is kept. A detach with no parent also keeps it.
        if (getParent() == null || getParent() instanceof AdapterView) {
            return;
        }
        destroyPlayer();
    }

    public void pausePlayer() {
        if (player != null)
            player.onPauseClicked();
    }

    public void resumePlayer() {
        if (player != null)
            player.onPlayClicked();
    }

    public void setScrollListener() {
        this.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }
}
