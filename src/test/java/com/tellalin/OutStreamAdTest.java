package com.tellalin;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.enums.OutStreamType;
import com.tellalin.sdk.osvad.TellalinOutStreamAdPlayerLayout;
import com.tellalin.sdk.userinterface.view.video.VideoAdFragment2;
import com.tellalin.sdk.utils.CacheFileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12: out-stream video inside the host's own ListView, other ViewGroup or WebView, through
 * TellalinAds.OSAds against the ad-server stand-in (outstream/init.json: one S2S network asking
 * outstream/[screen].json; "feed" has a plain video, "none" has no ad).
 */
@RunWith(RobolectricTestRunner.class)
public class OutStreamAdTest {

    private static final int VIDEO_MS = 3000;

    private TestHost host;
    private Activity activity;
    private final List<String> delegateReports = new ArrayList<String>();

    private final TellalinAds.OSAds.OSAdsDelegate delegate = new TellalinAds.OSAds.OSAdsDelegate() {
        @Override
        public void onAdReady(AdConfig adConfig) {
            delegateReports.add("onAdReady: " + adConfig.screenName);
        }

        @Override
        public void onAdCompleted(AdConfig adConfig) {
            delegateReports.add("onAdCompleted: " + adConfig.screenName);
        }

        @Override
        public void onAdClosed(AdConfig adConfig) {
            delegateReports.add("onAdClosed: " + adConfig.screenName);
        }

        @Override
        public void onAdFailed(AdConfig adConfig, String message) {
            delegateReports.add("onAdFailed: " + adConfig.screenName + " " + message);
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new TestHost("/outstream/init.json");
        activity = host.activity;
        host.startSdk();
        host.waitFor("onSdkStarted");
        // the device's part: the player knows the cached video
        String path = CacheFileUtils.getCachedFileFullPath(RuntimeEnvironment.getApplication(), host.server.getBaseUrl() + "/media/video.mp4", "TELLALIN_OUTSTREAM");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + path), new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void listViewAdTakesTheHostsRowPausesWhenScrolledOutResumesWhenBackAndReportsToTheDelegate() throws Exception {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 30; i++) {
            rows.add("row " + i);
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        activity.setContentView(list);

        TellalinAds.OSAds.loadAdInContainer(activity, inFeed("feed"), list, 1, delegate);
        waitForDelegate("onAdReady: feed");
        frames();

        // the ad is the row at the host's index, the host's rows move down by one
        assertEquals(31, list.getAdapter().getCount());
        TellalinOutStreamAdPlayerLayout player = (TellalinOutStreamAdPlayerLayout) list.getChildAt(1);
        assertEquals("row 0", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("row 1", ((TextView) list.getChildAt(2)).getText().toString());

        // visible: the player is set up, the user's tap plays it
        surfaceUp(player);
        tapPlay(player);
        VideoAdFragment2 fragment = fragmentOf(player);
        assertTrue(fragment.isPlaying());

        list.scrollListBy(600);
        frames();
        scrolled(list);
        assertFalse(fragment.isPlaying());
        assertEquals(2, fragment.getPlayButtonState());

        list.setSelection(0);
        frames();
        scrolled(list);
        assertTrue(fragment.isPlaying());
        assertEquals(1, fragment.getPlayButtonState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS + 200));
        waitForDelegate("onAdCompleted: feed");

        // the host ends the ad through the player's public call
        player.destroyPlayer();
        waitForDelegate("onAdClosed: feed");
        assertFalse(host.getReports().toString(), host.getReports().contains("onAdCompleted: feed"));
        assertFalse(host.getReports().toString(), host.getReports().contains("onAdClosed: feed"));
    }

    @Test
    public void viewGroupAdPlaysInTheContainerAndALoadAfterItsCloseGetsANewPlayer() throws Exception {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(activity);
        column.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(column);

        TellalinAds.OSAds.loadAdInContainer(activity, inFeed("feed"), container, 0, delegate);
        waitForDelegate("onAdReady: feed");
        frames();
        TellalinOutStreamAdPlayerLayout player = (TellalinOutStreamAdPlayerLayout) container.getChildAt(0);
        assertEquals(300, container.getHeight());

        surfaceUp(player);
        tapPlay(player);
        assertTrue(fragmentOf(player).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VIDEO_MS + 200));
        waitForDelegate("onAdCompleted: feed");

        // the host takes the player out: the ad closes and the placement is free again
        container.removeAllViews();
        waitForDelegate("onAdClosed: feed");

        TellalinAds.OSAds.loadAdInContainer(activity, inFeed("feed"), container, 0, delegate);
        waitForDelegateCount("onAdReady: feed", 2);
        frames();
        assertEquals(1, container.getChildCount());
        assertNotSame(player, container.getChildAt(0));
        assertTrue(container.getChildAt(0) instanceof TellalinOutStreamAdPlayerLayout);
        container.removeAllViews();
        waitForDelegateCount("onAdClosed: feed", 2);
    }

    @Test
    public void webViewAdWaitsForItsCampaignWhenThePageIsReadyFirstThenCoversThePagesSlot() throws Exception {
        WebView page = new WebView(activity) {
            // the device's part: a real WebView takes the size and place it is given
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                measureChildren(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            }

            @Override
            protected boolean setFrame(int left, int top, int right, int bottom) {
                setLeft(left);
                setTop(top);
                setRight(right);
                setBottom(bottom);
                return true;
            }
        };
        activity.setContentView(page);
        page.loadUrl(host.server.getBaseUrl() + "/outstream/page.html");

        TellalinAds.OSAds.loadAdInContainer(activity, inFeed("feed"), page, 0, delegate);
        // the page, reloaded for the agent's bridge, finds its slot before the campaign is in
        Object bridge = shadowOf(page).getJavascriptInterface("TellalinOsVad");
        ReflectionHelpers.callInstanceMethod(bridge, "onScriptReady");
        assertEquals(0, page.getChildCount());

        waitForDelegate("onAdReady: feed");
        TellalinOutStreamAdPlayerLayout player = (TellalinOutStreamAdPlayerLayout) page.getChildAt(0);
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("report(true)"));

        // the page answers with its slot at (10, 40), 150 x 100 page pixels, 2 WebView pixels each
        ReflectionHelpers.callInstanceMethod(bridge, "onWebViewResized",
                ReflectionHelpers.ClassParameter.from(int.class, 10),
                ReflectionHelpers.ClassParameter.from(int.class, 40),
                ReflectionHelpers.ClassParameter.from(int.class, 150),
                ReflectionHelpers.ClassParameter.from(int.class, 100),
                ReflectionHelpers.ClassParameter.from(float.class, 2f));
        frames();
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) player.getLayoutParams();
        assertEquals(20, params.x);
        assertEquals(80, params.y);
        assertEquals(300, params.width);
        assertEquals(300, params.height);

        // in view on the next scroll: the player is set up and the user's tap plays it
        scrolled(page);
        surfaceUp(player);
        tapPlay(player);
        assertTrue(fragmentOf(player).isPlaying());

        player.destroyPlayer();
        waitForDelegate("onAdClosed: feed");
    }

    @Test
    public void noAdForThePlacementFailsToTheDelegateAndLeavesThePlacementFree() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);

        TellalinAds.OSAds.loadAdInContainer(activity, inFeed("none"), container, 0, delegate);
        String failure = waitForDelegate("onAdFailed: none");
        assertTrue(failure, failure.contains("no ad for this placement"));
        assertEquals(0, container.getChildCount());
        assertFalse(host.getReports().toString(), host.getReports().toString().contains("onAdFailedToShow"));

        // a second load asks the server again instead of failing on a held lock
        TellalinAds.OSAds.loadAdInContainer(activity, inFeed("none"), container, 0, delegate);
        waitForDelegateCount("onAdFailed: none", 2);
        assertEquals(2, host.server.requestsWith("GET /outstream/none.json").size());
    }

    private static AdConfig inFeed(String screen) {
        AdConfig config = new AdConfig();
        config.screenName = screen;
        config.outStreamVideoType = OutStreamType.IN_FEED;
        return config;
    }

    /**
     * The device's part: the player's video surface comes up.
     */
    private void surfaceUp(View player) {
        SurfaceView surface = findSurface(player);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tapPlay(View player) {
        player.findViewWithTag("tellalin_tag_os_play_image").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VideoAdFragment2 fragmentOf(View player) {
        return (VideoAdFragment2) activity.getFragmentManager().findFragmentById(player.getId());
    }

    /**
     * The framework's part after a scroll: the window's scroll-changed listeners hear of it.
     */
    private static void scrolled(View view) {
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void frames() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private String waitForDelegate(String prefix) throws InterruptedException {
        waitForDelegateCount(prefix, 1);
        for (String report : delegateReports) {
            if (report.startsWith(prefix)) {
                return report;
            }
        }
        return null;
    }

    private void waitForDelegateCount(String prefix, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int found = 0;
            for (String report : delegateReports) {
                if (report.startsWith(prefix)) {
                    found++;
                }
            }
            if (found >= count) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no " + count + " x '" + prefix + "' within 10 s; delegate heard: " + delegateReports);
    }
}
