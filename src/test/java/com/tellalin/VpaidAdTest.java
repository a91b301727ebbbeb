package com.tellalin;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.video.VpaidAdFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A VPAID campaign (VAST with a JS VPAID media file) cached and shown through TellalinAds; the
 * page comes from the campaign and talks back through the "Android" bridge. No script runs under
 * Robolectric, so the test plays the page's part.
 */
@RunWith(RobolectricTestRunner.class)
public class VpaidAdTest {

    @Rule
    public final TestHost host = new TestHost();
    private TellalinAdActivity adActivity;

    @Before
    public void setUp() throws Exception {
        host.startSdkAndWait("/vpaid/init.json");
        AdConfig config = TestHost.placement("ad", true);
        assertEquals("onAdCached: ad 7.0", host.cacheAd(config));
        adActivity = host.showAd(config).get();
    }

    @Test
    public void showsTheCampaignPageWhichRewardsRoutesClicksAndCloses() throws Exception {
        String base = host.server.getBaseUrl();
        assertTrue(adActivity.getFragmentManager().findFragmentById(1013) instanceof VpaidAdFragment);
        WebView webView = TestHost.findView(adActivity.getWindow().getDecorView(), WebView.class);
        ShadowWebView page = shadowOf(webView);

        // the campaign's page, on the campaign's base url, with the VAST inlined and a close button
        // that calls the bridge
        ShadowWebView.LoadDataWithBaseURL loaded = page.getLastLoadDataWithBaseURL();
        assertEquals(base + "/vpaid/", loaded.baseUrl);
        assertTrue(loaded.data.contains(base + "/vpaid/unit.js"));
        assertTrue(loaded.data.contains("Android.closeInterstitial()"));
        // the apostrophe in the ad's title and viewability data stays inside the script's string
        // and the player's attribute
        assertTrue(loaded.data, loaded.data.contains("\\x3cAdTitle>Bob\\'s Diner\\x3c/AdTitle>"));
        assertTrue(loaded.data, loaded.data.contains("\"moatData\":{&quot;level1&quot;:&quot;Bob&#39;s Diner&quot;}"));
        host.waitForRequest("/vpaid/t/play");

        // the device finishes loading the page: the ad is displayed
        page.getWebViewClient().onPageFinished(webView, base + "/vpaid/");
        host.waitFor("onAdDisplayed: ad");

        // the page completes the ad and asks for the reward
        TestHost.callBridge(webView, "Android", "gratifyInterstitial");
        host.waitFor("onAdGratified: ad 7.0");
        host.waitForRequest("/vpaid/t/gratification");

        // a click in the page leaves the web view for the landing page
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://landing.example/vpaid"));
        Intent click = shadowOf(adActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals("https://landing.example/vpaid", click.getDataString());

        // the page's close button
        TestHost.callBridge(webView, "Android", "closeInterstitial");
        TestHost.idleFor(1100);
        host.waitFor("onAdClosed: ad");
        host.waitForRequest("/vpaid/t/close");
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void aPageThatFailsToLoadIsLeftWithBackWithoutReward() throws Exception {
        WebView webView = TestHost.findView(adActivity.getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // what the device reports when the page cannot load: the error, then the end of the load
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", host.server.getBaseUrl() + "/vpaid/");
        client.onPageFinished(webView, host.server.getBaseUrl() + "/vpaid/");

        adActivity.onBackPressed();
        TestHost.idleFor(1100);
        host.waitFor("onAdClosed: ad");
        host.waitForRequest("/vpaid/t/close");
        assertTrue(adActivity.isFinishing());
        for (String report : host.getReports()) {
            assertFalse(report, report.startsWith("onAdGratified"));
        }
        assertEquals(0, host.server.requestsWith("/vpaid/t/gratification").size());
    }
}
