package com.tellalin;

import android.app.Application;
import android.gesture.GestureOverlayView;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SDK loads the gesture library the server names; a video whose campaign carries gesture
 * items pauses at an item's time, listens for the gesture, reports the result to the server and
 * resumes. The stand-in's gesture/library.zip holds a "right" and a "left" stroke; the campaign's
 * item at 1 s asks for "right" (and one at 9 s, past the tests' play time, for "left").
 */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    @Rule
    public final TestHost host = new TestHost();
    private TellalinAdActivity ad;
    private MediaPlayer video;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This init names the gesture library that is checked below.
        host.startSdkAndWait("/gesture/init.json");
        // the library is downloaded and unpacked into the cache after the start
        File library = new File(app.getCacheDir(), "pkt_gestures/gestures_data/gestures");
        // The library appears only after download and unpacking, so the test polls for up to 10 s.
        assertTrue(TestHost.within(10000, library::isFile));

        AdConfig config = TestHost.placement("ad", false);
        host.cacheAd(config);
        // the device's part: a 10 s video, and the library's humming sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getCacheDir() + "/pkt_gestures/gestures_data/bg_humm.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A 10 s video reaches the item at 1 s but ends before the one at 9 s is used.
        ad = host.showVideoAd(config, "/media/video.mp4", "GESTURE_NET", 10000).get();
        video = host.lastPlayer();
        assertTrue(video.isPlaying());
    }

    @Test
    public void itemPausesTheVideoAndTheRightGestureSucceedsAndResumes() throws Exception {
        // A stroke from left to right, 50 to 250, is the "right" the item asks for.
        strokeAtTheItem(50, 250, "success", "failure");
        // After the result, the gesture layer is gone from the screen.
        assertNull(TestHost.findView(ad.getWindow().getDecorView(), GestureOverlayView.class));
    }

    @Test
    public void aWrongGestureFailsAndTheVideoResumes() throws Exception {
        // A stroke from right to left makes "left", which is the wrong gesture for the item.
        strokeAtTheItem(250, 50, "failure", "success");
    }

    @Test
    public void anItemWithoutAParentViewTimesOutAsAFailureAndTheVideoResumes() throws Exception {
        // With no parent view, no gesture layer can be shown, so the item can only time out.
        AdManager.getInstance().getImmersionEngine().setParentView(null);
        // 1200 ms passes the item's 1 s mark.
        TestHost.idleFor(1200);
        assertFalse(video.isPlaying());
        // the item's 3 s and 2 s more, less the last second
        TestHost.idleFor(4100);
        host.waitForRequest("/gesture/t/failure");
        TestHost.idleFor(1100);
        assertTrue(video.isPlaying());
    }

    @Test
    public void aSecondItemActivatedWhileTheFirstListensRunsToItsOwnTimeout() throws Exception {
        TestHost.idleFor(1200);
        // This activates the second item, at 9 s, while the first is still listening.
        AdManager.getInstance().getImmersionEngine().activate(9000);
        // past the first item's timeout and its result's second the second item still listens
        TestHost.idleFor(5500);
        assertFalse(video.isPlaying());
        assertNotNull(TestHost.findView(ad.getWindow().getDecorView(), GestureOverlayView.class));
    }

    @Test
    public void anAdLeftBeforeItsItemLeavesNoItemToTheNextAd() throws Exception {
        // Pressing back at 500 ms leaves the ad before its 1 s item.
        TestHost.idleFor(500);
        ad.onBackPressed();
        host.waitFor("onAdClosed: ad");
        // the next ad has no gesture data: it plays on past the earlier ad's item time
        AdConfig plain = TestHost.placement("plain", false);
        host.cacheAd(plain);
        TellalinAdActivity next = host.showVideoAd(plain, "/media/video.mp4", "GESTURE_NET", 10000).get();
        MediaPlayer nextVideo = host.lastPlayer();
        // This passes the 1 s mark of the earlier ad's item.
        TestHost.idleFor(1200);
        assertTrue(nextVideo.isPlaying());
        assertNull(TestHost.findView(next.getWindow().getDecorView(), GestureOverlayView.class));
    }

    /**
     * Plays to the item's time, where the video pauses and the gesture layer listens, and makes a
     * horizontal finger stroke there from x = fromX to x = toX; the overlay hands the gesture on
     * once its fade-out delay has passed. The server then hears the result, and not the other one
     * that the reverse stroke made while the result shows would give, and the video resumes.
     */
    private void strokeAtTheItem(float fromX, float toX, String result, String otherResult) {
        TestHost.idleFor(1200);
        assertFalse(video.isPlaying());
        GestureOverlayView overlay = TestHost.findView(ad.getWindow().getDecorView(), GestureOverlayView.class);
        assertNotNull(overlay);
        stroke(overlay, fromX, toX);
        // Allows for the overlay's fade-out delay before the gesture is handed on.
        TestHost.idleFor(800);

        host.waitForRequest("/gesture/t/" + result);
        // The reverse stroke is made while the result shows and must not be reported.
        stroke(overlay, toX, fromX);
        TestHost.idleFor(1100);
        // One more second, then the video resumes.
        assertTrue(video.isPlaying());
        assertTrue(host.server.requestsWith("/gesture/t/" + otherResult).isEmpty());
    }

    private static void stroke(GestureOverlayView overlay, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        // The stroke runs along y = 100: a down event, ten moves 20 ms apart, then the up 20 ms
        // after the last move (220 ms in all).
        overlay.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 10; i++) {
            // From 50 to 250 each step moves 20 px: 70, 90, … 250.
            float x = fromX + (toX - fromX) * i / 10;
            overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, toX, 100, 0));
    }
}
