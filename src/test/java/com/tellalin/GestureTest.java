package com.tellalin;

import android.app.Application;
import android.gesture.GestureOverlayView;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.utils.CacheFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9: the SDK loads the gesture library the server names; a video whose campaign carries gesture
 * items pauses at an item's time, listens for the gesture, reports the result to the server and
 * resumes. The stand-in's gesture/library.zip holds a "right" and a "left" stroke; the campaign's
 * item at 1 s asks for "right".
 */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private TestHost host;
    private TellalinAdActivity ad;
    private MediaPlayer video;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        host = new TestHost("/gesture/init.json");
        host.startSdk();
        host.waitFor("onSdkStarted");
        // the library is downloaded and unpacked into the cache after the start
        File library = new File(app.getCacheDir(), "pkt_gestures/gestures_data/gestures");
        long end = System.currentTimeMillis() + 10000;
        while (!library.isFile() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(library.isFile());

        AdConfig config = new AdConfig();
        config.screenName = "ad";
        TellalinAds.cacheAd(config);
        host.waitFor("onAdCached: ad");
        // the device's part: a 10 s video, and the library's humming sound
        String path = CacheFileUtils.getCachedFileFullPath(app, host.server.getBaseUrl() + "/gesture/ad.mp4", "GESTURE_NET");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getCacheDir() + "/pkt_gestures/gestures_data/bg_humm.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));

        ad = host.showAd(config).get();
        SurfaceView surface = TestHost.findView(ad.getWindow().getDecorView(), SurfaceView.class);
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        host.waitFor("onAdDisplayed: ad");
        video = players.get(players.size() - 1);
        assertTrue(video.isPlaying());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void itemPausesTheVideoAndTheRightGestureSucceedsAndResumes() throws Exception {
        GestureOverlayView overlay = reachItem();
        swipe(overlay, 50, 250);
        host.waitForRequest("/gesture/t/success");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(video.isPlaying());
        assertNull(TestHost.findView(ad.getWindow().getDecorView(), GestureOverlayView.class));
        assertTrue(host.server.requestsWith("/gesture/t/failure").isEmpty());
    }

    @Test
    public void aWrongGestureFailsAndTheVideoResumes() throws Exception {
        GestureOverlayView overlay = reachItem();
        swipe(overlay, 250, 50);
        host.waitForRequest("/gesture/t/failure");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(video.isPlaying());
        assertTrue(host.server.requestsWith("/gesture/t/success").isEmpty());
    }

    /**
     * Plays to the item's time: the video pauses and the gesture layer listens.
     */
    private GestureOverlayView reachItem() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertFalse(video.isPlaying());
        GestureOverlayView overlay = TestHost.findView(ad.getWindow().getDecorView(), GestureOverlayView.class);
        assertNotNull(overlay);
        return overlay;
    }

    /**
     * A horizontal finger stroke from x = fromX to x = toX; the overlay hands the gesture on once
     * its fade-out delay has passed.
     */
    private static void swipe(View overlay, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 10; i++) {
            float x = fromX + (toX - fromX) * i / 10;
            overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, toX, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }
}
