package com.tellalin;

import android.webkit.WebView;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.analytics.moat.MoatManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A campaign carrying Moat data (analytics MOATANALYTICS) is tracked on the ad screens
 * through MoatTracker against the measurement stand-in, whose log (tag MeasurementStandIn, on
 * while the SDK logs) shows what it was asked; a campaign without that data is not tracked.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewabilityTest {

    private static final int VIDEO_MS = 2000;

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void moatVideoIsTrackedFromStartToStopWithItsEventsAndMute() throws Exception {
        ActivityController<TellalinAdActivity> ad = cacheAndShowVideo("moat");
        ad.get().getWindow().getDecorView().findViewWithTag("tellalin_tag_mute_button").performClick();
        TestHost.idleFor(VIDEO_MS + 200);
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
        TestHost.idleFor(VIDEO_MS + 200);
        host.waitFor("onAdClosed: plain");
        assertTrue(host.getReports().contains("onAdCompleted: plain"));
        assertTrue(measurementLog().toString(), measurementLog().isEmpty());
    }

    @Test
    public void moatInterstitialWebViewIsTrackedUntilClosedAndAPlainOneAfterItIsNot() throws Exception {
        host.startSdkAndWait("/viewability/init.json");
        AdConfig config = TestHost.placement("interstitial", false);
        host.cacheAd(config);
        ActivityController<TellalinAdActivity> ad = host.showAd(config);
        TestHost.idle();
        WebView webView = TestHost.findView(ad.get().getWindow().getDecorView(), WebView.class);
        assertEquals(Arrays.asList("started for com.tellalin.example", "web ad tracking started"), measurementLog());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mraid://close");
        host.waitFor("onAdClosed: interstitial");
        assertEquals("web ad tracking stopped", measurementLog().get(2));

        AdConfig plain = TestHost.placement("plainweb", false);
        host.cacheAd(plain);
        host.showAd(plain);
        TestHost.idle();
        assertEquals(3, measurementLog().size());
    }

    /**
     * Caches the screen's video and shows it (TestHost.showVideoAd).
     */
    private ActivityController<TellalinAdActivity> cacheAndShowVideo(String screen) throws Exception {
        host.startSdkAndWait("/viewability/init.json");
        AdConfig config = TestHost.placement(screen, false);
        host.cacheAd(config);
        return host.showVideoAd(config, "/media/video.mp4", "TELLALIN_VIDEO", VIDEO_MS);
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
}
