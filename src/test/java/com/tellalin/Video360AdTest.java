package com.tellalin;

import android.content.Intent;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.video.VrVideoFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A 360 campaign cached and shown through TellalinAds plays through VrVideoFragment on the
 * 360 renderer (its stand-in), and a tap on a hotspot opens the hotspot's click URL alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Video360AdTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void playsOnTheRendererAndAHotspotTapOpensItsUrl() throws Exception {
        host.startSdkAndWait("/vr/init.json");
        AdConfig config = TestHost.placement("ad", false);
        host.cacheAd(config);
        // the device's part: the player knows the cached file as a 5 s video
        host.playerKnows("/media/video.mp4", "VR_NET", 5000);

        TellalinAdActivity ad = host.showAd(config).get();
        assertTrue(ad.getFragmentManager().findFragmentById(1013) instanceof VrVideoFragment);
        host.waitFor("onAdDisplayed: ad");
        MediaPlayer player = host.lastPlayer();
        assertTrue(player.isPlaying());
        // The start event shows playback reached the tracker before the tap.
        host.waitForRequest("/vr/t/start");
        // The hotspot can be tapped only once its icon has loaded, and this request fetches that
        // icon.
        host.waitForRequest("/vr/hotspot.png");

        // a tap on the hotspot: the renderer's view shows the frame, the hotspot sits at pixel
        // (100, 60) of it; it is there once its icon has loaded
        View container = ad.getWindow().getDecorView().findViewWithTag("tellalin_tag_player_container_ad");
        GLSurfaceView video = TestHost.findView(container, GLSurfaceView.class);
        // The view must be laid out larger than the tap point, or the tap falls outside it.
        assertTrue(video.getWidth() > 100 && video.getHeight() > 60);
        Intent[] landing = new Intent[1];
        // The tap repeats each round, because the icon can finish loading some time after its
        // request was seen.
        assertTrue(TestHost.within(5000, () -> {
            tap(container, 100, 60);
            landing[0] = shadowOf(ad).getNextStartedActivity();
            return landing[0] != null;
        }));
        assertEquals(Intent.ACTION_VIEW, landing[0].getAction());
        assertEquals("https://landing.example/vr", landing[0].getDataString());
        // and only it: the video's own click-through stays shut
        TestHost.idleFor(200);
        assertNull(shadowOf(ad).getNextStartedActivity());
        // the video waits while the viewer is on the landing page
        assertFalse(player.isPlaying());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time. The up event 50 ms later makes a tap rather than a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
