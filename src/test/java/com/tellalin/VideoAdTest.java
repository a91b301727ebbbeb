package com.tellalin;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.InfoPopupView;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.utils.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2 cache and J3 full-screen video through TellalinAds against the ad-server stand-in, and the
 * haptics (J10) and feedback report (J11) that run inside the video. The stand-in's
 * files/video/init.json lists a JSON network ("/video/SCREEN.json") before a VAST one
 * ("/video/vast/SCREEN.xml"), so the placement's screen name picks the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    private static final int VIDEO_MS = 2000;

    private TestHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void rewardedJsonCampaignIsCachedThenPlaysToTheEnd() throws Exception {
        startSdk();
        AdConfig config = placement("json", true);
        TellalinAds.cacheAd(config);
        assertEquals("onAdCached: json 5.0", host.waitFor("onAdCached"));
        assertTrue(TellalinAds.isAdCached(config));
        // the campaign request carries the placement's tokens; the video went into the cache
        assertEquals(1, host.server.requestsWith("GET /video/json.json?incent=1").size());
        String video = host.server.getBaseUrl() + "/media/video.mp4";
        assertTrue(CacheFileUtils.isFileCached(RuntimeEnvironment.getApplication(), video, "TELLALIN_VIDEO"));

        Thread.sleep(2);
        long shownAt = System.currentTimeMillis();
        ActivityController<TellalinAdActivity> ad = show(config, "TELLALIN_VIDEO");
        host.waitFor("onAdDisplayed: json");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS + 200));
        host.waitFor("onAdClosed: json");

        // the shown offer is marked used, which keeps its video from expiring
        long end = System.currentTimeMillis() + 5000;
        while (offerUseDate("v-json-1") < shownAt && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(offerUseDate("v-json-1") >= shownAt);
        assertEquals(Arrays.asList("onAdDisplayed: json", "onAdCompleted: json", "onAdGratified: json 5.0", "onAdClosed: json"),
                host.getReports().subList(2, host.getReports().size()));
        assertTrue(ad.get().isFinishing());
        for (String event : new String[]{"start?offer=v-json-1", "firstQuartile", "midpoint", "thirdQuartile", "complete", "gratification", "close"}) {
            waitForRequest("/video/t/" + event);
        }
        // the shown ad is spent: the slot is cleared and the placement can be cached again
        assertFalse(TellalinAds.isAdCached(config));
        TellalinAds.cacheAd(config);
        waitForReports("onAdCached: json 5.0", 2);
        assertEquals(2, host.server.requestsWith("GET /video/json.json").size());
    }

    @Test
    public void vastCampaignIsCachedAfterTheJsonNetworkFailsThenPlaysToTheEnd() throws Exception {
        startSdk();
        AdConfig config = placement("vast", false);
        TellalinAds.cacheAd(config);
        assertEquals("onAdCached: vast 0.0", host.waitFor("onAdCached"));
        // fail-over: the JSON network had nothing for this screen
        assertEquals(1, host.server.requestsWith("GET /video/vast.json").size());
        assertEquals(1, host.server.requestsWith("GET /video/vast/vast.xml").size());
        assertTrue(TellalinAds.isAdCached(config));

        ActivityController<TellalinAdActivity> ad = show(config, "VAST_VIDEO");
        host.waitFor("onAdDisplayed: vast");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS + 200));
        host.waitFor("onAdClosed: vast");

        assertEquals(Arrays.asList("onAdDisplayed: vast", "onAdCompleted: vast", "onAdClosed: vast"),
                host.getReports().subList(2, host.getReports().size()));
        assertTrue(ad.get().isFinishing());
        for (String event : new String[]{"start", "midpoint", "complete", "close"}) {
            waitForRequest("/video/vt/" + event);
        }
        assertFalse(TellalinAds.isAdCached(config));
    }

    @Test
    public void skippingARewardedAdClosesItWithoutReward() throws Exception {
        startSdk();
        AdConfig config = placement("json", true);
        TellalinAds.cacheAd(config);
        host.waitFor("onAdCached: json");
        // a long video: under Robolectric each view animation moves the clock on by its length
        ActivityController<TellalinAdActivity> ad = show(config, "TELLALIN_VIDEO", 30000);
        host.waitFor("onAdDisplayed: json");

        // the campaign's skip time is 1 s
        View skip = findByTag(ad.get().getWindow().getDecorView(), "tellalin_tag_skip_button");
        assertTrue(skip.getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        host.waitFor("onAdClosed: json");

        assertEquals(Arrays.asList("onAdDisplayed: json", "onAdClosed: json"), host.getReports().subList(2, host.getReports().size()));
        waitForRequest("/video/t/skip");
        waitForRequest("/video/t/close");
        assertTrue(host.server.requestsWith("/video/t/complete").isEmpty());
        assertTrue(host.server.requestsWith("/video/t/gratification").isEmpty());
    }

    @Test
    public void muteClickThroughAndExtraActionWorkWhileTheVideoPlays() throws Exception {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        startSdk();
        AdConfig config = placement("json", false);
        TellalinAds.cacheAd(config);
        host.waitFor("onAdCached: json");
        ActivityController<TellalinAdActivity> ad = show(config, "TELLALIN_VIDEO");
        host.waitFor("onAdDisplayed: json");
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        View root = ad.get().getWindow().getDecorView();

        findByTag(root, "tellalin_tag_mute_button").performClick();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        findByTag(root, "tellalin_tag_clickthrough_button").performClick();
        Intent landing = shadowOf(ad.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(host.server.getBaseUrl() + "/video/landing", landing.getDataString());
        // the video waits while the viewer is on the landing page
        assertFalse(player.isPlaying());
        waitForRequest("/video/t/click");

        // the campaign's extra action: an icon in the action bar that opens its url
        ViewGroup actions = (ViewGroup) findByTag(root, "tellalin_tag_extra_actions");
        assertEquals(View.VISIBLE, actions.getVisibility());
        assertEquals(1, actions.getChildCount());
        actions.getChildAt(0).performClick();
        assertEquals(host.server.getBaseUrl() + "/video/action", shadowOf(ad.get()).getNextStartedActivity().getDataString());
        waitForRequest("/video/t/action");

        // back on the ad, the back key ends it the way a skip does
        ad.get().onBackPressed();
        host.waitFor("onAdClosed: json");
        waitForRequest("/video/t/skip");
    }

    @Test
    public void cachingFailsWhenNoNetworkHasAnAdOrTheVideoCannotBeDownloaded() throws Exception {
        startSdk();
        AdConfig none = placement("none", false);
        TellalinAds.cacheAd(none);
        host.waitFor("onAdCachingFailed: none");
        // both networks were asked, in order
        List<String> requests = host.server.getRequests();
        assertTrue(requests.indexOf("GET /video/none.json?incent=0") < requests.indexOf("GET /video/vast/none.xml"));
        assertFalse(TellalinAds.isAdCached(none));

        AdConfig noVideo = placement("novideo", false);
        TellalinAds.cacheAd(noVideo);
        host.waitFor("onAdCachingFailed: novideo");
        assertFalse(TellalinAds.isAdCached(noVideo));
        assertEquals(1, host.server.requestsWith("GET /video/novideo.json").size());
    }

    @Test
    public void showWithoutACachedAdFailsToShow() throws Exception {
        startSdk();
        AdConfig config = placement("never", false);
        TellalinAds.showAd(config);
        host.waitFor("onAdFailedToShow: never");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void hapticPatternPlaysWhileTheVideoRuns() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        startSdk();
        AdConfig config = placement("json", false);
        TellalinAds.cacheAd(config);
        host.waitFor("onAdCached: json");
        show(config, "TELLALIN_VIDEO");
        host.waitFor("onAdDisplayed: json");

        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(vibrator).getPattern() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // the campaign's {"0": "0,40,20"}: at position 0 wait 0, vibrate 40, pause 20
        assertArrayEquals(new long[]{0, 40, 20}, shadowOf(vibrator).getPattern());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS + 200));
        host.waitFor("onAdClosed: json");
        // the vibration loop ends with the ad instead of spinning on
        end = System.currentTimeMillis() + 2000;
        while (vibrationLoopRuns() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(vibrationLoopRuns());
    }

    @Test
    public void feedbackReportReachesTheServerAndClosesTheAd() throws Exception {
        startSdk();
        AdConfig config = placement("json", false);
        TellalinAds.cacheAd(config);
        host.waitFor("onAdCached: json");
        ActivityController<TellalinAdActivity> ad = show(config, "TELLALIN_VIDEO");
        host.waitFor("onAdDisplayed: json");

        // the info button opens the popup; the viewer picks a reason and submits it
        View root = ad.get().getWindow().getDecorView();
        View infoButton = findByTag(root, "tellalin_tag_trigger_info_button");
        assertEquals(View.VISIBLE, infoButton.getVisibility());
        infoButton.performClick();
        InfoPopupView popup = findView(root, InfoPopupView.class);
        assertEquals(View.VISIBLE, popup.getVisibility());
        findView(popup, RadioButton.class).performClick();
        List<Button> buttons = new ArrayList<Button>();
        collect(popup, Button.class, buttons);
        buttons.get(buttons.size() - 1).performClick();

        String report = waitForRequest("POST /video/feedback");
        assertTrue(report, report.endsWith(" offer=v-json-1&reason=Offensive+or+inappropriate"));
        host.waitFor("onAdClosed: json");
        assertFalse(host.getReports().contains("onAdCompleted: json"));
    }

    private void startSdk() throws Exception {
        host = new TestHost("/video/init.json");
        host.startSdk();
        host.waitFor("onSdkStarted");
    }

    private static AdConfig placement(String screen, boolean rewarded) {
        AdConfig config = new AdConfig();
        config.screenName = screen;
        config.isRewarded = rewarded;
        return config;
    }

    /**
     * TellalinAds.showAd, then the device's part: the started activity is created, its video
     * surface comes up and the player knows the cached file as a video of VIDEO_MS (or videoMs).
     */
    private ActivityController<TellalinAdActivity> show(AdConfig config, String network) {
        return show(config, network, VIDEO_MS);
    }

    private ActivityController<TellalinAdActivity> show(AdConfig config, String network, int videoMs) {
        Application app = RuntimeEnvironment.getApplication();
        String path = CacheFileUtils.getCachedFileFullPath(app, host.server.getBaseUrl() + "/media/video.mp4", network);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + path), new ShadowMediaPlayer.MediaInfo(videoMs, 0));

        TellalinAds.showAd(config);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(TellalinAdActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TellalinAdActivity> ad = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
        SurfaceView surface = findView(ad.get().getWindow().getDecorView(), SurfaceView.class);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return ad;
    }

    private void waitForReports(String report, int count) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Collections.frequency(host.getReports(), report) < count) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(host.getReports().toString(), count, Collections.frequency(host.getReports(), report));
    }

    private String waitForRequest(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> found = host.server.requestsWith(text);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(20);
        }
        fail("no request with " + text + "; requests: " + host.server.getRequests());
        return null;
    }

    private static long offerUseDate(String offerId) throws Exception {
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication()).open();
        try {
            Cursor row = db.query("tbl_offer", 1, "offer_id=?", new String[]{offerId}, null, null, null);
            try {
                assertTrue(row.moveToFirst());
                return Long.parseLong(row.getString(row.getColumnIndex("use_date")));
            } finally {
                row.close();
            }
        } finally {
            db.close();
        }
    }

    private static boolean vibrationLoopRuns() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("TELLALINEmotion") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    private static View findByTag(View root, String tag) {
        View view = root.findViewWithTag(tag);
        assertTrue("no view tagged " + tag, view != null);
        return view;
    }

    private static <T extends View> T findView(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        assertFalse("no " + type.getSimpleName(), found.isEmpty());
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
