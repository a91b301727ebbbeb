package com.tellalin;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.analytics.moat.MoatManager;
import com.tellalin.sdk.utils.CacheFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15: a campaign carrying Moat data (analytics MOATANALYTICS) is tracked on the ad screens
 * through MoatTracker against the measurement stand-in, whose log (tag MeasurementStandIn, on
 * while the SDK logs) shows what it was asked; a campaign without that data is not tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewabilityTest {

    private static final int VIDEO_MS = 2000;

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        // the manager is a process-wide singleton that keeps a working tracker across ads
        Field instance = MoatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void moatVideoIsTrackedFromStartToStopWithItsEventsAndMute() throws Exception {
        ActivityController<TellalinAdActivity> ad = cacheAndShowVideo("moat");
        ad.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_mute_button").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS + 200));
        host.waitFor("onAdClosed: moat");

        Map<?, ?> adIds = (Map<?, ?>) field(field(MoatManager.getInstance().getMoatTracker(), "videoTracker"), "adIds");
        assertEquals("advertiser-1", adIds.get("level1"));
        assertEquals("example-app", adIds.get("slicer1"));
        assertEquals(Arrays.asList(
                "started for com.tellalin.example",
                "video tracking started for partner partner-7, duration " + VIDEO_MS,
                "video event AD_EVT_START at 0",
                "video event AD_EVT_PLAYING at 0",
                "player volume 0.0",
                "video event AD_EVT_FIRST_QUARTILE at " + VIDEO_MS / 4,
                "video event AD_EVT_MID_POINT at " + VIDEO_MS / 2,
                "video event AD_EVT_THIRD_QUARTILE at " + VIDEO_MS * 3 / 4,
                "video event AD_EVT_COMPLETE at " + VIDEO_MS,
                "video tracking stopped after 6 events"), measurementLog());
    }

    @Test
    public void videoWithoutMoatDataPlaysUntracked() throws Exception {
        cacheAndShowVideo("plain");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS + 200));
        host.waitFor("onAdClosed: plain");
        assertTrue(host.getReports().contains("onAdCompleted: plain"));
        assertTrue(measurementLog().toString(), measurementLog().isEmpty());
    }

    @Test
    public void moatInterstitialWebViewIsTrackedUntilClosed() throws Exception {
        startSdk();
        AdConfig config = placement("interstitial");
        TellalinAds.cacheAd(config);
        host.waitFor("onAdCached: interstitial");
        Application app = RuntimeEnvironment.getApplication();
        TellalinAds.showAd(config);
        ActivityController<TellalinAdActivity> ad = Robolectric.buildActivity(TellalinAdActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = findView(ad.get().getWindow().getDecorView(), WebView.class);
        assertEquals(Arrays.asList("started for com.tellalin.example", "web ad tracking started"), measurementLog());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mraid://close");
        host.waitFor("onAdClosed: interstitial");
        assertEquals("web ad tracking stopped", measurementLog().get(2));
    }

    private void startSdk() throws Exception {
        host = new TestHost("/viewability/init.json");
        host.startSdk();
        host.waitFor("onSdkStarted");
    }

    /**
     * Caches the screen's video, then TellalinAds.showAd and the device's part: the started
     * activity is created, its video surface comes up and the player knows the cached file.
     */
    private ActivityController<TellalinAdActivity> cacheAndShowVideo(String screen) throws Exception {
        startSdk();
        AdConfig config = placement(screen);
        TellalinAds.cacheAd(config);
        host.waitFor("onAdCached: " + screen);
        Application app = RuntimeEnvironment.getApplication();
        String path = CacheFileUtils.getCachedFileFullPath(app, host.server.getBaseUrl() + "/media/video.mp4", "TELLALIN_VIDEO");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + path), new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
        TellalinAds.showAd(config);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<TellalinAdActivity> ad = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
        SurfaceView surface = findView(ad.get().getWindow().getDecorView(), SurfaceView.class);
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        host.waitFor("onAdDisplayed: " + screen);
        return ad;
    }

    private static AdConfig placement(String screen) {
        AdConfig config = new AdConfig();
        config.screenName = screen;
        return config;
    }

    private static List<String> measurementLog() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MeasurementStandIn")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
