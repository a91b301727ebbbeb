package com.tellalin;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalin.example.ExampleActivity;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.enums.OutStreamType;
import com.tellalin.sdk.osvad.TellalinOutStreamAdPlayerLayout;
import com.tellalin.sdk.userinterface.view.video.VideoAdFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Out-stream video inside the host's own ListView, other ViewGroup or WebView, through
 * TellalinAds.OSAds against the ad-server stand-in (outstream/init.json: one S2S network asking
 * outstream/[screen].json; "feed" has a plain video, "none" has no ad).
 */
@RunWith(RobolectricTestRunner.class)
public class OutStreamAdTest {

    /**
     * The player reports the video as 3000 ms long. Waiting VIDEO_MS + 200 runs just past its end.
     */
    private static final int VIDEO_MS = 3000;

    @Rule
    public final TestHost host = new TestHost();
    private ExampleActivity activity;

    @Before
    public void setUp() throws Exception {
        host.startSdkAndWait("/outstream/init.json");
        activity = host.activity;
        // the device's part: the player knows the cached video
        host.playerKnows("/media/video.mp4", "TELLALIN_OUTSTREAM", VIDEO_MS);
    }

    @Test
    public void listViewAdTakesTheHostsRowPausesWhenScrolledOutResumesWhenBackAndReportsToTheDelegate() throws Exception {
        // the example app's list of 20 rows, with the ad asked for at index 2
        activity.showOutStreamAdInList();
        ListView list = TestHost.findView(activity.getWindow().getDecorView(), ListView.class);
        // The host's own adapter is kept so a row can be added to it after the ad goes in.
        ArrayAdapter<String> rows = (ArrayAdapter<String>) list.getAdapter();
        host.waitFor("OSAds onAdReady: feed");
        // Layout of the inserted row takes several posted passes, not one.
        frames();

        // the ad is the row at the host's index, the host's rows move down by one
        assertEquals(21, list.getAdapter().getCount());
        // The list is not scrolled, so child index 2 is adapter position 2.
        TellalinOutStreamAdPlayerLayout player = (TellalinOutStreamAdPlayerLayout) list.getChildAt(2);
        assertEquals("Item 1", ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals("Item 2", ((TextView) list.getChildAt(3)).getText().toString());
        // the host adds a row to its adapter: the list shows it
        rows.add("Item 20");
        frames();
        // 21 host rows plus the ad: a change to the host's adapter reaches the list.
        assertEquals(22, list.getCount());

        // visible: the player is set up, the user's tap plays it
        TestHost.surfaceUp(player);
        tapPlay(player);
        VideoAdFragment fragment = fragmentOf(player);
        assertTrue(fragment.isPlaying());

        // Scrolling 600 px takes the ad row out of view. The scroll listeners hear of it only
        // through scrolled().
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

        // Playing past the video's end produces the completed report.
        TestHost.idleFor(VIDEO_MS + 200);
        host.waitFor("OSAds onAdCompleted: feed");

        // the host ends the ad through the player's public call
        player.destroyPlayer();
        host.waitFor("OSAds onAdClosed: feed");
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

        TellalinAds.OSAds.loadAdInContainer(activity, inFeed("feed"), container, 0, activity.outStream);
        host.waitFor("OSAds onAdReady: feed");
        frames();
        TellalinOutStreamAdPlayerLayout player = (TellalinOutStreamAdPlayerLayout) container.getChildAt(0);
        // The wrap-content container takes the player's height of 300.
        assertEquals(300, container.getHeight());

        // a tap before the player is set up does nothing
        tapPlay(player);
        assertFalse(fragmentOf(player).isPlaying());
        TestHost.surfaceUp(player);
        tapPlay(player);
        assertTrue(fragmentOf(player).isPlaying());
        TestHost.idleFor(VIDEO_MS + 200);
        host.waitFor("OSAds onAdCompleted: feed");

        // the host takes the player out: the ad closes and the placement is free again
        container.removeAllViews();
        host.waitFor("OSAds onAdClosed: feed");

        TellalinAds.OSAds.loadAdInContainer(activity, inFeed("feed"), container, 0, activity.outStream);
        // A count of 2 waits for the second ready report, from the new load.
        host.waitFor("OSAds onAdReady: feed", 2);
        frames();
        assertEquals(1, container.getChildCount());
        // The second load makes a new player instead of reusing the closed one.
        assertNotSame(player, container.getChildAt(0));
        assertTrue(container.getChildAt(0) instanceof TellalinOutStreamAdPlayerLayout);
        container.removeAllViews();
        host.waitFor("OSAds onAdClosed: feed", 2);
    }

    @Test
    public void webViewAdWaitsForItsCampaignWhenThePageIsReadyFirstThenCoversThePagesSlot() throws Exception {
        WebView page = new WebView(activity) {
            // the device's part: a real WebView takes the size and place it is given
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The player added later as a child has to be measured too, or it keeps no size.
                measureChildren(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            }

            @Override
            protected boolean setFrame(int left, int top, int right, int bottom) {
                setLeft(left);
                setTop(top);
                setRight(right);
                setBottom(bottom);
                // Returning true reports that the frame changed, so layout goes on as for a moved
                // view.
                return true;
            }
        };
        activity.setContentView(page);
        page.loadUrl(host.server.getBaseUrl() + "/outstream/page.html");

        TellalinAds.OSAds.loadAdInContainer(activity, inFeed("feed"), page, 0, activity.outStream);
        // the page, reloaded for the agent's bridge, finds its slot before the campaign is in
        TestHost.callBridge(page, "TellalinOsVad", "onScriptReady");
        assertEquals(0, page.getChildCount());

        host.waitFor("OSAds onAdReady: feed");
        TellalinOutStreamAdPlayerLayout player = (TellalinOutStreamAdPlayerLayout) page.getChildAt(0);
        // Once the ad is ready, the page is told so through JavaScript.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("report(true)"));

        // the page answers with its slot at (10, 40), 150 x 100 page pixels, 2 WebView pixels each
        TestHost.callBridge(page, "TellalinOsVad", "onWebViewResized", 10, 40, 150, 100, 2f);
        frames();
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) player.getLayoutParams();
        assertEquals(20, params.x);
        assertEquals(80, params.y);
        assertEquals(300, params.width);
        assertEquals(300, params.height);

        // in view on the next scroll: the player is set up and the user's tap plays it
        scrolled(page);
        TestHost.surfaceUp(player);
        tapPlay(player);
        assertTrue(fragmentOf(player).isPlaying());

        player.destroyPlayer();
        host.waitFor("OSAds onAdClosed: feed");
    }

    @Test
    public void noAdForThePlacementFailsToTheDelegateAndLeavesThePlacementFree() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);

        TellalinAds.OSAds.loadAdInContainer(activity, inFeed("none"), container, 0, activity.outStream);
        String failure = host.waitFor("OSAds onAdFailed: none");
        assertTrue(failure, failure.contains("no ad for this placement"));
        assertEquals(0, container.getChildCount());
        // Having no ad is a load failure only, never a failure to show.
        assertFalse(host.getReports().toString(), host.getReports().toString().contains("onAdFailedToShow"));

        // a second load asks the server again instead of failing on a held lock
        TellalinAds.OSAds.loadAdInContainer(activity, inFeed("none"), container, 0, activity.outStream);
        host.waitFor("OSAds onAdFailed: none", 2);
        // Two requests for the same screen show that the second load went to the server.
        assertEquals(2, host.server.requestsWith("GET /outstream/none.json").size());
    }

    @Test
    public void aPlayerLayoutMadeWithoutAPlayerCanBeShown() {
        // This layout is made with a context only and no player. Attaching it must still not
        // throw.
        TellalinOutStreamAdPlayerLayout layout = new TellalinOutStreamAdPlayerLayout(activity);
        activity.setContentView(layout);
        TestHost.idle();
        assertTrue(layout.isAttachedToWindow());
    }

    private static AdConfig inFeed(String screen) {
        AdConfig config = TestHost.placement(screen, false);
        config.outStreamVideoType = OutStreamType.IN_FEED;
        return config;
    }

    private void tapPlay(View player) {
        player.findViewWithTag("tellalin_tag_os_play_image").performClick();
        TestHost.idle();
    }

    private VideoAdFragment fragmentOf(View player) {
        // The video fragment sits in the container whose id is the player's id.
        return (VideoAdFragment) activity.getFragmentManager().findFragmentById(player.getId());
    }

    /**
     * The framework's part after a scroll: the window's scroll-changed listeners hear of it.
     */
    private static void scrolled(View view) {
        // dispatchOnScrollChanged is not public, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        TestHost.idle();
    }

    private static void frames() {
        // Five steps of 20 ms give 100 ms of looper time for the posted layout passes.
        for (int i = 0; i < 5; i++) {
            TestHost.idleFor(20);
        }
    }
}
