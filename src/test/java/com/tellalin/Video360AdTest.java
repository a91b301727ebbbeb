package com.tellalin;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.video.VrVideoFragment;
import com.tellalin.sdk.utils.CacheFileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8: a 360 campaign cached and shown through TellalinAds plays through VrVideoFragment on the
 * 360 renderer (its stand-in), and a tap on a hotspot opens the hotspot's click URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Video360AdTest {

    private TestHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void playsOnTheRendererAndAHotspotTapOpensItsUrl() throws Exception {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        host = new TestHost("/vr/init.json");
        host.startSdk();
        host.waitFor("onSdkStarted");
        AdConfig config = new AdConfig();
        config.screenName = "ad";
        TellalinAds.cacheAd(config);
        host.waitFor("onAdCached: ad");
        // the device's part: the player knows the cached file as a 5 s video
        Application app = RuntimeEnvironment.getApplication();
        String path = CacheFileUtils.getCachedFileFullPath(app, host.server.getBaseUrl() + "/vr/ad.mp4", "VR_NET");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + path), new ShadowMediaPlayer.MediaInfo(5000, 0));

        TellalinAdActivity ad = host.showAd(config).get();
        assertTrue(ad.getFragmentManager().findFragmentById(1013) instanceof VrVideoFragment);
        host.waitFor("onAdDisplayed: ad");
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        host.waitForRequest("/vr/t/start");
        host.waitForRequest("/vr/hotspot.png");

        // a tap on the hotspot: the renderer's view shows the frame, the hotspot sits at pixel
        // (100, 60) of it; it is there once its icon has loaded
        View container = ad.getWindow().getDecorView().findViewWithTag("tellalin_tag_player_container_ad");
        GLSurfaceView video = TestHost.findView(container, GLSurfaceView.class);
        assertTrue(video.getWidth() > 100 && video.getHeight() > 60);
        Intent landing = null;
        long end = System.currentTimeMillis() + 5000;
        while (landing == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            tap(container, 100, 60);
            landing = shadowOf(ad).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals("https://landing.example/vr", landing.getDataString());
        // the video waits while the viewer is on the landing page
        assertFalse(player.isPlaying());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
