package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Play / pause button: a word on a solid colour for each state. State 1 means playing and shows
 * "Pause", state 2 means paused and state 3 is the initial state before the first play; both show
 * "Play". A tap does not change the state itself: it reports the current state to the playback
 * control, which decides and calls updateState; before the control is set, a tap does nothing.
 */
public class TellalinCustomPlayButton extends TextView {
    private int state;

    public TellalinCustomPlayButton(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // Starts in state 3, the initial state, so a new button shows "Play" on green.
        updateState(3);
    }

    public int getState() {
        return state;
    }

    public void updateState(int state) {
        this.state = state;
        setText(state == 1 ? "Pause" : "Play");
        setBackgroundColor(state == 1 ? Color.rgb(97, 97, 97) : Color.rgb(46, 125, 50));
    }

    public void setPlaybackControl(final PlaybackControlListener playbackControl) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the state at tap time, not when the listener was set; only updateState
                // moves it.
                playbackControl.onPlaybackStateChanged(state);
            }
        });
    }

    public interface PlaybackControlListener {
        void onPlaybackStateChanged(int state);
    }
}
