package com.tellalin;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebView;
import com.tellalin.sdk.userinterface.view.video.WebVideoAdFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A web video campaign (VAST flagged for the HTML wrapper) cached and shown through
 * TellalinAds; WebVideoAdFragment loads the stored wrapper page and hands it the ad. No script runs
 * under Robolectric, so the test plays the page's part by sending the bridge URLs the page sends.
 */
@RunWith(RobolectricTestRunner.class)
public class WebVideoAdTest {

    @Rule
    public final TestHost host = new TestHost();
    private TellalinAdActivity adActivity;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void setUp() throws Exception {
        host.startSdkAndWait("/ima/init.json");
        AdConfig config = TestHost.placement("ad", true);
        assertEquals("onAdCached: ad 3.0", host.cacheAd(config));
        adActivity = host.showAd(config).get();
        assertTrue(adActivity.getFragmentManager().findFragmentById(1013) instanceof WebVideoAdFragment);
        webView = TestHost.findView(adActivity.getWindow().getDecorView(), WebView.class);
        assertTrue(webView instanceof TellalinWebView);
        page = shadowOf(webView);
    }

    @Test
    public void wrapperPageGetsTheAdAndItsEventsReachTheHost() throws Exception {
        String base = host.server.getBaseUrl();
        // the wrapper page the server named; the play tracker fires as the screen comes up
        assertEquals(base + "/ima/wrapper.html", page.getLastLoadedUrl());
        host.waitForRequest("/ima/t/play");

        // handshake: the loaded page is told to build the wrapper, the wrapper says it is ready and
        // gets the ad's VAST, the ad loads and is told to play
        WebViewClient client = page.getWebViewClient();
        client.onPageFinished(webView, base + "/ima/wrapper.html");
        TestHost.idle();
        assertTrue(page.getLastEvaluatedJavascript().startsWith("prepareIMA("));
        assertTrue(client.shouldOverrideUrlLoading(webView, "tellalinbridge://wrapperPrepared?params=undefined"));
        TestHost.idle();
        String init = page.getLastEvaluatedJavascript();
        assertTrue(init, init.startsWith("initIMAWithTag('<") && init.endsWith("', false)"));
        assertTrue(init, init.contains(base + "/media/video.mp4"));
        // the line break written as &#13;&#10; in the ad's parameters doesn't break the string
        assertTrue(init, init.contains("{\"title\":\"web video\",\"vc\":3}"));
        sendEvent(client, "loaded");
        assertEquals("playAd();", page.getLastEvaluatedJavascript());

        sendEvent(client, "start");
        host.waitFor("onAdDisplayed: ad");
        sendEvent(client, "allAdsCompleted");
        host.waitFor("onAdGratified: ad 3.0");
        assertEquals(Arrays.asList("onAdDisplayed: ad", "onAdCompleted: ad", "onAdClosed: ad", "onAdGratified: ad 3.0"),
                host.getReports().subList(2, host.getReports().size()));
        host.waitForRequest("/ima/t/gratification");
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void anAdErrorFromThePageEndsTheAdAsFailed() throws Exception {
        sendEvent(page.getWebViewClient(), "adError");
        host.waitFor("onAdClosed: ad");
        assertEquals(Arrays.asList("onAdFailedToShow: ad failed to play ad", "onAdClosed: ad"),
                host.getReports().subList(2, host.getReports().size()));
        assertTrue(adActivity.isFinishing());
    }

    /**
     * The page's dialogs (off) are answered at once, so its script goes on; it gets no camera or
     * microphone.
     */
    @Test
    public void thePagesDialogsAreAnsweredAndItGetsNoCameraOrMicrophone() {
        List<String> answers = new ArrayList<String>();
        WebChromeClient chrome = page.getWebChromeClient();
        JsResult confirm = new JsResult(null);
        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        assertTrue(chrome.onJsAlert(webView, "", "Hello", new JsResult(result -> answers.add("ok"))));
        assertTrue(chrome.onJsConfirm(webView, "", "Sure?", confirm));
        assertTrue(chrome.onJsPrompt(webView, "", "Name?", "", prompt));
        assertTrue(shadowOf(confirm).wasCancelled() && shadowOf(prompt).wasCancelled());
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(host.server.getBaseUrl()); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("granted"); }
            public void deny() { answers.add("denied"); }
        });
        assertEquals(Arrays.asList("ok", "denied"), answers);
    }

    /**
     * What the page's bridge sends for an ad event of the given type.
     */
    private void sendEvent(WebViewClient client, String type) {
        assertTrue(client.shouldOverrideUrlLoading(webView, "tellalinbridge://adEvent?params=" + type));
        TestHost.idle();
    }
}
