package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Play / pause button drawn in code. State 1 means playing and shows a pause sign, state 2 means
 * paused and state 3 is the initial state before the first play; both show a play sign. A tap
 * does not change the state itself: it reports the current state to the listener, which decides
 * and calls updateState.
 */
public class TellalinCustomPlayButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int state = 3;
    private PlaybackControlListener playbackControl;

    public TellalinCustomPlayButton(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playbackControl != null) {
                    playbackControl.onPlaybackStateChanged(state);
                }
            }
        });
    }

    public int getState() {
        return state;
    }

    public void updateState(int state) {
        this.state = state;
        invalidate();
    }

    public void setPlaybackControl(PlaybackControlListener playbackControl) {
        this.playbackControl = playbackControl;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f;

        paint.setColor(Color.parseColor("#80000000"));
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(Color.WHITE);
        float half = radius / 2f;
        if (state == 1) {
            // pause sign: two bars
            float barWidth = half / 2f;
            canvas.drawRect(cx - half * 0.8f, cy - half, cx - half * 0.8f + barWidth, cy + half, paint);
            canvas.drawRect(cx + half * 0.8f - barWidth, cy - half, cx + half * 0.8f, cy + half, paint);
        } else {
            // play sign: a triangle pointing right
            path.reset();
            path.moveTo(cx - half * 0.7f, cy - half);
            path.lineTo(cx + half, cy);
            path.lineTo(cx - half * 0.7f, cy + half);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    public interface PlaybackControlListener {
        void onPlaybackStateChanged(int state);
    }
}
