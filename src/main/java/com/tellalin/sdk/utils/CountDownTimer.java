package com.tellalin.sdk.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * All callbacks run on the thread whose Looper created the handler; every message uses what 1.
 */
public abstract class CountDownTimer {

    private final long millisInFuture;
    private final long countDownInterval;
    private long stopTimeMs;
    private boolean cancelled = false;
    private boolean finished = false;
    // handles counting down
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Locks the timer so a tick cannot interleave with start() or cancel(), which are also
            // synchronized.
            synchronized (CountDownTimer.this) {
                if (finished || cancelled) {
                    return;
                }

                final long current = SystemClock.elapsedRealtime();
                final long millisLeft = stopTimeMs - current;

                // Expiry is measured against the absolute stopTimeMs, so a late message does not
                // stretch the countdown.
                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < countDownInterval) {
                    // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(1), millisLeft);
                } else {
                    // Example: interval 1000, onTick takes 2300 ms, delay is -1300, which becomes
                    // 700 after two additions.
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();

                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += countDownInterval;
                    // A cancel() made during onTick stops the reschedule here.
                    if (!cancelled)
                        sendMessageDelayed(obtainMessage(1), delay);
                }
            }
        }
    };

    /**
     * @param millisInFuture    The number of milliseconds in the future from the call
     *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
     *                          is called.
     * @param countDownInterval The interval along the way to receive
     *                          {@link #onTick(long)} callbacks.
     */
    public CountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    /**
     * Cancel the countdown.
     */
    public synchronized final void cancel() {
        // Synchronized like the message handling, so a message it reschedules is removed here;
        // finished is never set to true anywhere.
        handler.removeMessages(1);
        cancelled = true;
    }

    /**
     * Start the countdown.
     */
    public synchronized final CountDownTimer start() {
        // A nonpositive duration calls onFinish() at once on the caller's thread, with no ticks.
        if (millisInFuture <= 0) {
            onFinish();
        } else {
            stopTimeMs = SystemClock.elapsedRealtime() + millisInFuture;
            handler.sendMessage(handler.obtainMessage(1));
            cancelled = false;
            finished = false;
        }
        return this;
    }
}
