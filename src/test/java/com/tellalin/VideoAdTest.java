package com.tellalin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.InfoPopupView;
import com.tellalin.sdk.utils.CacheFileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Caching and full-screen video through TellalinAds against the ad-server stand-in, and the
 * haptics and feedback report that run inside the video. The stand-in's
 * files/video/init.json lists a JSON network ("/video/SCREEN.json") before a VAST one
 * ("/video/vast/SCREEN.xml"), so the placement's screen name picks the answers.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    private static final String INIT = "/video/init.json";
    private static final String VIDEO = "/media/video.mp4";
    private static final int VIDEO_MS = 2000;

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void rewardedJsonCampaignIsCachedThenPlaysToTheEnd() throws Exception {
        host.startSdkAndWait(INIT);
        AdConfig config = TestHost.placement("json", true);
        // The report is compared as text, including its trailing number.
        assertEquals("onAdCached: json 5.0", host.cacheAd(config));
        assertTrue(TellalinAds.isAdCached(config));
        // the campaign request carries the placement's tokens; the video went into the cache
        assertEquals(1, host.server.requestsWith("GET /video/json.json?incent=1").size());
        String video = host.server.getBaseUrl() + VIDEO;
        assertTrue(CacheFileUtils.isFileCached(RuntimeEnvironment.getApplication(), video, "TELLALIN_VIDEO"));

        // The 2 ms gap puts shownAt after any time stamped during caching. A use date at or after
        // it must then come from the show.
        Thread.sleep(2);
        long shownAt = System.currentTimeMillis();
        ActivityController<TellalinAdActivity> ad = host.showVideoAd(config, VIDEO, "TELLALIN_VIDEO", VIDEO_MS);
        // Idling past the video's length plus a margin lets the completion steps run.
        TestHost.idleFor(VIDEO_MS + 200);
        host.waitFor("onAdClosed: json");

        // the shown offer is marked used, which keeps its video from expiring
        assertTrue(TestHost.within(5000, () -> offerUseDate("v-json-1") >= shownAt));
        // subList(2, ...) skips the start and cache reports that came first.
        assertEquals(Arrays.asList("onAdDisplayed: json", "onAdCompleted: json", "onAdGratified: json 5.0", "onAdClosed: json"),
                host.getReports().subList(2, host.getReports().size()));
        assertTrue(ad.get().isFinishing());
        for (String event : new String[]{"start?offer=v-json-1", "firstQuartile", "midpoint", "thirdQuartile", "complete", "gratification", "close"}) {
            host.waitForRequest("/video/t/" + event);
        }
        // the shown ad is spent: the slot is cleared and the placement can be cached again
        assertFalse(TellalinAds.isAdCached(config));
        TellalinAds.cacheAd(config);
        // Exactly two matches means the first report stayed and one new one came in.
        assertEquals(Arrays.asList("onAdCached: json 5.0", "onAdCached: json 5.0"), host.waitFor("onAdCached: json", 2));
        // Caching again fetched the campaign anew instead of reusing the spent one.
        assertEquals(2, host.server.requestsWith("GET /video/json.json").size());
    }

    @Test
    public void vastCampaignIsCachedAfterTheJsonNetworkFailsThenPlaysToTheEnd() throws Exception {
        host.startSdkAndWait(INIT);
        AdConfig config = TestHost.placement("vast", false);
        assertEquals("onAdCached: vast 0.0", host.cacheAd(config));
        // fail-over: the JSON network had nothing for this screen
        assertEquals(1, host.server.requestsWith("GET /video/vast.json").size());
        assertEquals(1, host.server.requestsWith("GET /video/vast/vast.xml").size());
        assertTrue(TellalinAds.isAdCached(config));

        ActivityController<TellalinAdActivity> ad = host.showVideoAd(config, VIDEO, "VAST_VIDEO", VIDEO_MS);
        TestHost.idleFor(VIDEO_MS + 200);
        host.waitFor("onAdClosed: vast");

        assertEquals(Arrays.asList("onAdDisplayed: vast", "onAdCompleted: vast", "onAdClosed: vast"),
                host.getReports().subList(2, host.getReports().size()));
        assertTrue(ad.get().isFinishing());
        for (String event : new String[]{"impression", "start", "midpoint", "complete", "close"}) {
            host.waitForRequest("/video/vt/" + event);
        }
        // The impression is sent once per show.
        assertEquals(1, host.server.requestsWith("/video/vt/impression").size());
        assertFalse(TellalinAds.isAdCached(config));
    }

    @Test
    public void skippingARewardedAdClosesItWithoutReward() throws Exception {
        // a long video: under Robolectric each view animation moves the clock on by its length
        ActivityController<TellalinAdActivity> ad = showJsonVideo(true, 30000);

        // the campaign's skip time is 1 s
        View skip = findByTag(ad.get().getWindow().getDecorView(), "tellalin_tag_skip_button");
        // Hidden until the skip time.
        assertTrue(skip.getVisibility() != View.VISIBLE);
        // 1100 ms of looper time passes the 1 s skip time.
        TestHost.idleFor(1100);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        host.waitFor("onAdClosed: json");

        assertEquals(Arrays.asList("onAdDisplayed: json", "onAdClosed: json"), host.getReports().subList(2, host.getReports().size()));
        host.waitForRequest("/video/t/skip");
        host.waitForRequest("/video/t/close");
        // A skip before the end sends neither completion nor gratification, so no reward.
        assertTrue(host.server.requestsWith("/video/t/complete").isEmpty());
        assertTrue(host.server.requestsWith("/video/t/gratification").isEmpty());
    }

    @Test
    public void muteClickThroughAndExtraActionWorkWhileTheVideoPlays() throws Exception {
        ActivityController<TellalinAdActivity> ad = showJsonVideo(false, VIDEO_MS);
        MediaPlayer player = host.lastPlayer();
        assertTrue(player.isPlaying());
        View root = ad.get().getWindow().getDecorView();

        findByTag(root, "tellalin_tag_mute_button").performClick();
        // Muting sets the volume to exactly 0.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        findByTag(root, "tellalin_tag_clickthrough_button").performClick();
        // Started by the ad activity and taken off the queue, so the next check sees only later
        // starts.
        Intent landing = shadowOf(ad.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(host.server.getBaseUrl() + "/video/landing", landing.getDataString());
        // the video waits while the viewer is on the landing page
        assertFalse(player.isPlaying());
        host.waitForRequest("/video/t/click");

        // the campaign's extra action: an icon in the action bar that opens its url
        ViewGroup actions = (ViewGroup) findByTag(root, "tellalin_tag_extra_actions");
        assertEquals(View.VISIBLE, actions.getVisibility());
        assertEquals(1, actions.getChildCount());
        actions.getChildAt(0).performClick();
        assertEquals(host.server.getBaseUrl() + "/video/action", shadowOf(ad.get()).getNextStartedActivity().getDataString());
        host.waitForRequest("/video/t/action");

        // back on the ad, the back key ends it the way a skip does
        ad.get().onBackPressed();
        host.waitFor("onAdClosed: json");
        host.waitForRequest("/video/t/skip");
    }

    @Test
    public void cachingFailsWhenNoNetworkHasAnAdOrTheVideoCannotBeDownloaded() throws Exception {
        host.startSdkAndWait(INIT);
        AdConfig none = TestHost.placement("none", false);
        TellalinAds.cacheAd(none);
        host.waitFor("onAdCachingFailed: none");
        // both networks were asked, in order
        List<String> requests = host.server.getRequests();
        // The JSON network is asked before the VAST one, following the order in the init answer.
        assertTrue(requests.indexOf("GET /video/none.json?incent=0") < requests.indexOf("GET /video/vast/none.xml"));
        assertFalse(TellalinAds.isAdCached(none));

        AdConfig noVideo = TestHost.placement("novideo", false);
        TellalinAds.cacheAd(noVideo);
        host.waitFor("onAdCachingFailed: novideo");
        host.waitForRequest("GET /video/missing.mp4");
        assertFalse(TellalinAds.isAdCached(noVideo));
        // A failed video download does not lead to asking for the campaign again.
        assertEquals(1, host.server.requestsWith("GET /video/novideo.json").size());
    }

    @Test
    public void cachingTimeoutWaitsForTheMainThreadAndAnAnswerBeforeIt() throws Exception {
        // as init.json, but the JSON network's caching times out after 1 s
        host.startSdkAndWait("/video/timeout.json");
        AdConfig config = TestHost.placement("vast", false);
        TellalinAds.cacheAd(config);
        // the main thread is busy past the timeout while the JSON network's "no ad" waits for it
        Thread.sleep(2000);
        assertFalse(host.server.requestsWith("GET /video/vast.json").isEmpty());
        // The VAST network is not asked yet, because moving on runs on the main thread.
        assertTrue(host.server.requestsWith("GET /video/vast/vast.xml").isEmpty());
        // that answer moves caching on to the VAST network, and the late timeout changes nothing
        assertEquals("onAdCached: vast 0.0", host.waitFor("onAdCach"));
    }

    @Test
    public void showWithoutACachedAdFailsToShow() throws Exception {
        host.startSdkAndWait(INIT);
        AdConfig config = TestHost.placement("never", false);
        TellalinAds.showAd(config);
        host.waitFor("onAdFailedToShow: never");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void hapticPatternPlaysWhileTheVideoRuns() throws Exception {
        // VIBRATE is not among the permissions before() grants, and it must be granted before the
        // SDK starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
        host.startSdkAndWait(INIT);
        AdConfig config = TestHost.placement("json", false);
        host.cacheAd(config);
        host.playerKnows(VIDEO, "TELLALIN_VIDEO", VIDEO_MS);
        View screen = host.showAd(config).get().getWindow().getDecorView();
        // while the video starts, frames don't move the clock: it waits at the pattern's position
        // until the haptic thread, which polls in real time, sees it
        ShadowChoreographer.setPaused(true);
        TestHost.surfaceUp(screen);

        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The result is ignored here; the assertion below reports a missing pattern.
        TestHost.within(5000, () -> shadowOf(vibrator).getPattern() != null);
        // the campaign's {"0": "0,40,20"}: at position 0 wait 0, vibrate 40, pause 20
        assertArrayEquals(new long[]{0, 40, 20}, shadowOf(vibrator).getPattern());
        // while the video stays at the position the pattern is not played again
        ShadowVibrator.reset();
        // Real time, because the haptic thread polls in real time.
        Thread.sleep(300);
        assertNull(shadowOf(vibrator).getPattern());
        // the info popup pauses the video and its haptics for a moment
        View infoButton = findByTag(screen, "tellalin_tag_trigger_info_button");
        infoButton.performClick();
        Thread.sleep(300);
        infoButton.performClick();
        // Frames move the clock again, so the video can run to its end.
        ShadowChoreographer.setPaused(false);
        TestHost.idleFor(VIDEO_MS + 200);
        host.waitFor("onAdClosed: json");
        // the vibration thread ends with the ad instead of spinning or waiting on
        assertTrue(TestHost.within(2000, () -> !vibrationThreadLives()));
    }

    @Test
    public void feedbackReportReachesTheServerAndClosesTheAd() throws Exception {
        ActivityController<TellalinAdActivity> ad = showJsonVideo(false, VIDEO_MS);

        // the info button opens the popup; the viewer picks a reason and submits it
        View root = ad.get().getWindow().getDecorView();
        View infoButton = findByTag(root, "tellalin_tag_trigger_info_button");
        assertEquals(View.VISIBLE, infoButton.getVisibility());
        infoButton.performClick();
        InfoPopupView popup = TestHost.findView(root, InfoPopupView.class);
        assertEquals(View.VISIBLE, popup.getVisibility());
        TestHost.findView(popup, RadioButton.class).performClick();
        List<Button> buttons = TestHost.findViews(popup, Button.class);
        buttons.get(buttons.size() - 1).performClick();

        String report = host.waitForRequest("POST /video/feedback");
        // The body is form-encoded, so the spaces in the reason arrive as '+'.
        assertTrue(report, report.endsWith(" offer=v-json-1&reason=Offensive+or+inappropriate"));
        host.waitFor("onAdClosed: json");
        // A submitted report closes the ad without it completing.
        assertFalse(host.getReports().contains("onAdCompleted: json"));
    }

    /**
     * The "json" placement cached and its video shown (TestHost.showVideoAd) as a video of videoMs.
     */
    private ActivityController<TellalinAdActivity> showJsonVideo(boolean rewarded, int videoMs) {
        host.startSdkAndWait(INIT);
        AdConfig config = TestHost.placement("json", rewarded);
        host.cacheAd(config);
        return host.showVideoAd(config, VIDEO, "TELLALIN_VIDEO", videoMs);
    }

    private static long offerUseDate(String offerId) {
        // The 1 is passed as the table's info type. get(0) throws when no row has the offer id.
        // use_date is parsed as milliseconds to compare with currentTimeMillis.
        return Long.parseLong(TestHost.readColumn("tbl_offer", 1, "offer_id=?", new String[]{offerId}, "use_date").get(0));
    }

    private static boolean vibrationThreadLives() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The name must match the one the SDK gives its haptic thread.
            if (thread.getName().equals("TELLALINEmotion") && thread.isAlive()) {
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
}
