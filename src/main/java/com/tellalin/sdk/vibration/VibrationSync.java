package com.tellalin.sdk.vibration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.Validator;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Drives the vibrator from a JSON map of playback position (ms) to a comma-separated vibrate
 * pattern, firing a pattern when an attached MediaPlayer reaches one of those positions.
 */
public class VibrationSync {

    private static final String TAG = VibrationSync.class.getName();
    private final String patternJson;
    private final VibrationThread thread;
    private Handler handler;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    // Set on the UI thread and read by the worker's loop, so volatile.
    private volatile boolean enabled = true;
    private volatile boolean mediaPlaying = false;
    private long vibratePosition = -1;
    private volatile boolean running = true;
    private HashMap<Long, long[]> patterns = new HashMap<>();

    /**
     * The name labels the background HandlerThread; the context is not kept, and start() takes its
     * own.
     */
    public VibrationSync(String name, Context context, String json) {
        thread = new VibrationThread(name);
        this.patternJson = json;
    }

    /**
     * True when the player is within 50 ms of a pattern key, storing that key in vibratePosition.
     * With keys 1000 and 1040 and the player at 1020, whichever key the HashMap yields first wins.
     * The stored key fires once while the player stays within 50 ms of it, and again only once
     * the player has moved further away, e.g. for a replay.
     */
    private boolean syncToPlayback() {

        try {
            if (mediaPlaying && mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                if (Math.abs(vibratePosition - currentPosition) > 50)
                    vibratePosition = -1;
                for (long position : patterns.keySet()) {
                    if (position != vibratePosition && Math.abs(position - currentPosition) <= 50) {
                        vibratePosition = position;
                        Logger.d(TAG + " vibrate now : cur " + currentPosition + " vibratePos " + position);
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            Logger.printStackTrace("MediaPlayer not available", t);
            mediaPlaying = false;
            mediaPlayer = null;
        }
        return false;
    }

    /**
     * Executes the handlers and threads course of action to initiate the loop till the condition is true
     */
    private void startLoop() {
        thread.postLoop();
    }

    /**
     * Ends both loops in the posted runnable and quits the thread's looper, so the thread ends; it
     * cannot be restarted, because running is never set back to true.
     */
    public void stop() {
        enabled = false;
        running = false;
        thread.quit();
    }

    /**
     * Parses patternJson, then starts the worker; nothing is parsed or started when the device has
     * no vibrator.
     */
    public void start(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            try {
                JSONObject jsonObject = new JSONObject(patternJson);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // A value of "0,200,100" becomes {0, 200, 100}: wait 0, vibrate 200, pause 100
                    // (ms). Blank entries stay 0.
                    String patternValue = jsonObject.optString(key, "");
                    String[] patternParts = patternValue.split(",");
                    if (patternParts.length > 0) {
                        long[] pattern = new long[patternParts.length];
                        for (int i = 0; i < patternParts.length; i++) {
                            if (Validator.isUsableString(patternParts[i].trim())) {
                                pattern[i] = Long.parseLong(patternParts[i].trim());
                            }
                        }
                        // The key must parse as a long; a bad key or a bad number aborts the whole
                        // parse and the thread is never started.
                        patterns.put(Long.parseLong(key.trim()), pattern);
                    }
                }
                // The thread must be started before createHandler, since getLooper() blocks until
                // the looper exists; postLoop needs the handler, so it comes last.
                thread.start();
                thread.createHandler();
                startLoop();
            } catch (Throwable e) {
                Logger.printStackTrace(e);
            }
        } else {
            Logger.e("Vibrator is not supported by hardware");
        }
    }

    public void attachPlayer(MediaPlayer mp) {
        if (mp != null) {
            mediaPlayer = mp;
            mediaPlaying = true;
        }
    }

    /**
     * Stops the current vibration and detaches playback sync; the loop keeps spinning idle until
     * resume() or stop().
     */
    @SuppressLint("MissingPermission")
    public void cancel() {
        enabled = false;
        mediaPlaying = false;
        if (vibrator != null)
            vibrator.cancel();
    }

    /**
     * Only re-enables the inner loop; playback sync stays off until attachPlayer is called again.
     */
    public void resume() {
        enabled = true;
    }

    private class VibrationThread extends HandlerThread {
        private VibrationThread(String name) {
            super(name);
        }

        /**
         * Post action and set vibrate action
         */
        private void postLoop() {
            // Posts one runnable that never returns while running is true, so it occupies this
            // thread's looper from then on.
            if (handler != null) {
                handler.post(new Runnable() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void run() {
                        // With enabled false the outer loop spins without sleeping until resume()
                        // or stop().
                        while (running) {
                            while (enabled) {
                                try {
                                    // The base 10 ms poll is extended by the pattern's total
                                    // length, so a pattern is not restarted while it is still
                                    // playing. A pattern {0,200,100} makes the sleep 310 ms.
                                    int sleepyTime = 10;
                                    if (vibrator != null) {
                                        if (syncToPlayback()) {
                                            long[] pattern = patterns.get(vibratePosition);
                                            // A repeat of -1 plays the pattern once.
                                            vibrator.vibrate(pattern, -1);
                                            for (int i = 0; i < pattern.length; i++) {
                                                sleepyTime += pattern[i];
                                            }
                                        }
                                    }
                                    try {
                                        Thread.sleep(sleepyTime);
                                    } catch (Throwable throwable) {
                                        // Do nothing
                                    }
                                } catch (Throwable t) {
                                    Logger.printStackTrace(TAG + " thread crash ", t);
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Create the handler bound to this thread's looper
         */
        private void createHandler() {
            // Message what==1 replays the last matched pattern; the posted loop keeps the looper
            // busy until stop(), which quits the looper too, so such messages never run.
            handler = new Handler(getLooper()) {
                @Override
                @SuppressLint("MissingPermission")
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            if (vibrator != null) {
                                vibrator.vibrate(patterns.get(vibratePosition), -1);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }
}
