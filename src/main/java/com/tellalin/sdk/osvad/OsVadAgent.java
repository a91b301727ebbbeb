package com.tellalin.sdk.osvad;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.Validator;

/**
 * Talks with the host's WebView page for a WebView out-stream ad. The page marks the ad slot with
 * an element whose id is "tellalin-osvad"; a script injected by the agent finds it, sizes it for
 * the player and reports its bounds and visibility through the "TellalinOsVad" JavaScript
 * interface, whose calls reach the listener on the WebView's bridge thread.
 * <p>
 * A page only sees a JavaScript interface from its next load on, so the agent takes the WebView's
 * client to inject the script each time a page finishes loading, and reloads a page that is
 * already showing.
 */
public class OsVadAgent {
    /**
     * Must match the window property the script reads; the script returns at once when that
     * property is missing.
     */
    private static final String BRIDGE_NAME = "TellalinOsVad";
    /**
     * The page must give the slot exactly this id. Without such an element the script neither
     * reports nor tells ready.
     */
    private static final String SLOT_ID = "tellalin-osvad";

    /**
     * Installs window.tellalinOsVad once per page: report() sends the slot's bounds in document
     * pixels with the CSS-to-WebView pixel scale, and its visibility, each only when changed unless
     * forced; resize() sets the slot's size. Scrolls and viewport resizes report again. Ready is
     * told on every injection once the document is parsed, if the slot is there.
     */
    private static final String SCRIPT = "(function () {"
            + "var bridge = window." + BRIDGE_NAME + ";"
            + "if (!bridge) { return; }"
            + "var agent = window.tellalinOsVad;"
            + "if (!agent) {"
            + "  agent = window.tellalinOsVad = {bounds: '', visible: null};"
            + "  agent.slot = function () { return document.getElementById('" + SLOT_ID + "'); };"
            + "  agent.report = function (force) {"
            + "    var slot = agent.slot();"
            + "    if (!slot) { return; }"
            + "    var r = slot.getBoundingClientRect();"
            + "    var x = Math.round(r.left + window.pageXOffset), y = Math.round(r.top + window.pageYOffset);"
            + "    var w = Math.round(r.width), h = Math.round(r.height);"
            + "    var scale = window.devicePixelRatio * (window.visualViewport ? window.visualViewport.scale : 1);"
            + "    var bounds = [x, y, w, h, scale].join();"
            + "    if (force || bounds !== agent.bounds) {"
            + "      agent.bounds = bounds;"
            + "      bridge.onWebViewResized(x, y, w, h, scale);"
            + "    }"
            + "    var visible = r.bottom > 0 && r.right > 0 && r.top < window.innerHeight && r.left < window.innerWidth;"
            + "    if (force || visible !== agent.visible) {"
            + "      agent.visible = visible;"
            + "      bridge.onVisibilityChanged(visible);"
            + "    }"
            + "  };"
            + "  agent.resize = function (width, height) {"
            + "    var slot = agent.slot();"
            + "    if (!slot) { return; }"
            + "    slot.style.width = width + 'px';"
            + "    slot.style.maxWidth = '100%';"
            + "    slot.style.height = height + 'px';"
            + "    agent.report(false);"
            + "  };"
            + "  window.addEventListener('scroll', function () { agent.report(false); });"
            + "  window.addEventListener('resize', function () { agent.report(false); });"
            + "}"
            + "var ready = function () { if (agent.slot()) { bridge.onScriptReady(); } };"
            + "if (document.readyState === 'loading') {"
            + "  document.addEventListener('DOMContentLoaded', ready);"
            + "} else {"
            + "  ready();"
            + "}"
            + "})();";

    /**
     * Used only to post scripts to its UI thread.
     */
    private final Activity activity;
    private final WebView webView;
    private final OsVadAgentListener listener;
    private final boolean log;

    public OsVadAgent(Activity activity, WebView webView, OsVadAgentListener listener, boolean log) {
        this.activity = activity;
        this.webView = webView;
        this.listener = listener;
        this.log = log;

        // The script cannot run without JavaScript; this turns it on for every page the WebView
        // shows.
        webView.getSettings().setJavaScriptEnabled(true);
        // The Bridge methods run on the WebView's bridge thread, not the UI thread, so listeners
        // must move UI work themselves.
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        // This replaces the WebView's client, so a client the host set earlier no longer gets
        // callbacks.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each new page starts without window.tellalinOsVad, so the script goes in after
                // every finished load. If a page finishes more than once, it installs its handlers
                // only once and just tells ready again.
                resume();
            }
        });
        // A page loaded before the interface was added cannot reach it until it loads again.
        if (webView.getUrl() != null) {
            webView.reload();
        }
    }

    /**
     * Sizes the page's slot, in page pixels; the page reports the slot's bounds again if they
     * change.
     */
    public void updateScreenSize(float width, float height) {
        // Does nothing until the script is in the current page. Floats go in as Java prints them:
        // 320 and 180 give resize(320.0, 180.0).
        evaluate("window.tellalinOsVad && tellalinOsVad.resize(" + width + ", " + height + ");");
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Injects the script again, so the page tells ready and then its slot once more.
     */
    public void resume() {
        // On the same page this adds no second set of handlers; it only tells ready again.
        evaluate(SCRIPT);
    }

    /**
     * Asks the page to report the slot's bounds and visibility even if unchanged.
     */
    public void refresh() {
        evaluate("window.tellalinOsVad && tellalinOsVad.report(true);");
    }

    /**
     * WebView calls must run on the UI thread, so scripts are always posted there.
     */
    private void evaluate(final String script) {
        Validator.runOnActivity(new Runnable() {
            @Override
            public void run() {
                // The script's result is not used.
                webView.evaluateJavascript(script, null);
            }
        }, activity);
    }

    /**
     * Called by the page script on the WebView's bridge thread.
     */
    private class Bridge {

        @JavascriptInterface
        public void onScriptReady() {
            // log only gates the debug lines; the listener is called either way.
            if (log) {
                Logger.d("osvad: script ready");
            }
            listener.onScriptReady();
        }

        @JavascriptInterface
        public void onWebViewResized(int x, int y, int width, int height, float scale) {
            if (log) {
                Logger.d("osvad: slot at " + x + "," + y + " size " + width + "x" + height + " scale " + scale);
            }
            listener.onWebViewResized(x, y, width, height, scale);
        }

        @JavascriptInterface
        public void onVisibilityChanged(boolean isVisible) {
            if (log) {
                Logger.d("osvad: slot visible " + isVisible);
            }
            listener.onVisibilityChanged(isVisible);
        }
    }
}
