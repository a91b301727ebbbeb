package com.tellalin.sdk.userinterface.view.video;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.TrackerRequest;
import com.tellalin.sdk.userinterface.card.AdActionListener;
import com.tellalin.sdk.userinterface.view.icons.ViewIcons;
import com.tellalin.sdk.userinterface.view.layout.webview.ConsoleWebChromeClient;
import com.tellalin.sdk.userinterface.view.layout.webview.TellalinWebView;
import com.tellalin.sdk.utils.Validator;

import java.net.URLDecoder;
import java.util.List;

/**
 * Reads its campaign, config and network info from the fragment arguments. A host callback only
 * fires while the fragment is attached to a TellalinAdActivity.
 */
public class WebVideoAdFragment extends Fragment {
    /**
     * These three are filled by loadArguments from the arguments under AD_CAMPAIGN, AD_CONFIG and
     * AD_NETWORK_INFO, and stay null if reading fails before they are reached.
     */
    protected AdCampaign adCampaign;
    protected AdConfig adConfig;
    protected AdNetworkInfo adNetworkInfo;
    /**
     * Captured in onCreateView and used as the Context for the close button, the web view, script
     * posting and tracker requests.
     */
    private Activity activity;
    /**
     * Nothing in this class changes it, so addCloseButton adds the button each time it runs.
     */
    private boolean closeButtonEnabled = true;
    /**
     * Created in onCreateView, released and set to null in onDestroy.
     */
    private TellalinWebView webView;
    /**
     * Set by the skip event; once true, allAdsCompleted neither reports completion nor grants the
     * reward, and only the close is sent.
     */
    private boolean skipped = false;

    /**
     * Any failure, such as absent arguments or a value of the wrong type, is logged, and the
     * fields not yet read stay null.
     */
    private void loadArguments() {
        try {
            adCampaign = (AdCampaign) getArguments().getSerializable("AD_CAMPAIGN");
            adConfig = (AdConfig) getArguments().getSerializable("AD_CONFIG");
            adNetworkInfo = (AdNetworkInfo) getArguments()
                    .getSerializable("AD_NETWORK_INFO");
        } catch (Throwable th) {
            Logger.printStackTrace(th);
        }
    }

    /**
     * The view passed in is the fragment's TellalinWebView; the cast works because a WebView is a
     * ViewGroup, so the button becomes a child of the web view.
     */
    private void addCloseButton(View adViews) {
        if (closeButtonEnabled) {
            ImageButton closeButton = new ImageButton(activity);
            closeButton.setId(1011);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the button only asks the host to close the ad; no tracker is fired.
                    closeAd();
                }
            });
            closeButton.setImageBitmap(ViewIcons.getCloseIcon());
            closeButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((ViewGroup) adViews).addView(closeButton);
        }
    }

    /**
     * Hands the script to Validator.runOnActivity with the captured activity. The script's result
     * is discarded, so its only effects are those inside the page.
     */
    private void evaluateScript(final String script) {
        Validator.runOnActivity(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from API 19; on older devices the script runs by
                // loading a javascript: URL instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(script, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // the script result is not used
                        }
                    });
                } else {
                    webView.loadUrl("javascript:" + script);
                }
            }
        }, activity);
    }

    /**
     * key is the bridge operation and params its decoded value or null. Keys match ignoring case,
     * and any other key does nothing.
     */
    private void handleBridgeEvent(String key, String params) {
        if ("adEvent".equalsIgnoreCase(key)) {
            // For adEvent, params carries the ad event type, for example start or loaded.
            this.handleVideoEvent(params);
        } else if ("wrapperPrepared".equalsIgnoreCase(key)) {
            try {
                // The ad response goes in as a single-quoted JS string literal. Line breaks (\n and
                // \r) are removed first, then backslashes are doubled before quotes are escaped, so
                // the added escapes are not doubled again. For example, a'b\c becomes a\'b\\c. The
                // false flag tells the page this is a response body, not a tag URL.
                evaluateScript("initIMAWithTag('" + adCampaign.getResponse().replaceAll("[\r\n]", "")
                        .replace("\\", "\\\\").replace("'", "\\'") + "', false)");
            } catch (Exception e) {
                // A null campaign or response ends up here, and the ad is closed because no ad can
                // be requested without the response.
                Logger.printStackTrace(e);
                closeAd();
            }
        }
    }

    /**
     * Installs the clients that drive the page: a finished load starts the wrapper, and bridge
     * URLs come back to this fragment instead of being loaded.
     */
    private void setupWebView() {
        webView.setWebChromeClient(new ConsoleWebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Passes the logging flag as a JavaScript true or false. The page replies with the
                // wrapperPrepared bridge message once its wrapper is built.
                evaluateScript("prepareIMA(" + Logger.getShouldLog() + ");");
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Load errors are only logged; the ad is not closed here.
                Logger.e("webView error: " + error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String href) {
                // Bridge URLs are consumed so the page never navigates to them; every other URL
                // gets the default handling.
                if (handleBridgeUrl(href)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, href);
                }
            }
        });
    }

    private boolean handleBridgeUrl(String url) {
        if (Validator.isUsableString(url) && url.startsWith("tellalinbridge://")) {
            // strip the bridge scheme
            String clean = url.substring(17);
            // Stays null when the URL has no ?params= part.
            String params = null;

            // The question mark is escaped because split takes a regular expression. A URL without
            // the params part gives a one-element array holding only the key.
            String[] ops = clean.split("\\?params=");
            String key = ops[0];

            try {
                if (ops.length > 1) {
                    // Percent escapes in the value are decoded as UTF-8. A malformed escape
                    // throws, is logged below, and the event is dropped.
                    params = URLDecoder.decode(ops[1], "UTF-8");
                }

                // Exceptions thrown while handling, including the one a null params causes in
                // handleVideoEvent, are caught below, so the URL is still reported as handled.
                handleBridgeEvent(key, params);
            } catch (Throwable th) {
                Logger.printStackTrace(th);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * With no stored wrapper path, the built-in ImaHtml page is loaded as data. Otherwise the
     * stored path is loaded as a URL, and the web view's file access setting lets it be a local
     * file.
     */
    private void loadContent() {
        String localUrl = Store.getInstance(activity).getHtmlWrapperPath();
        if (localUrl == null || localUrl.length() <= 0) {
            String content = ImaHtml.getHtml();
            this.webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", null);
        } else {
            this.webView.loadUrl(localUrl);
        }
    }

    /**
     * Maps page event types to host callbacks. Several cases do nothing and only keep those events
     * out of the default log line.
     */
    private void handleVideoEvent(String eventName) {
        Logger.i("handling video ad event: " + eventName);
        // A null eventName makes this string switch throw a NullPointerException, which
        // handleBridgeUrl catches and logs.
        switch (eventName) {
            case "start":
                // The host callbacks only fire when the fragment is attached to a TellalinAdActivity.
                if (getActivity() instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) getActivity())
                            .onAdDisplayed(AdActionListener.AdType.AD_TYPE_TELLALIN);
                }
                break;

            case "click":
                break;

            // The flag is set whatever the activity is, but the skip tracker and host callback
            // fire only when it is a TellalinAdActivity.
            case "skip":
                skipped = true;
                if (getActivity() instanceof TellalinAdActivity) {
                    fireTrackers(TellalinEvents.VIDEO_EVENT_SKIP.getDescription());
                    ((TellalinAdActivity) getActivity()).onAdSkipped(AdActionListener.AdType.AD_TYPE_TELLALIN);
                }
                break;

            // The page's wrapper is set not to play ad breaks on its own, so playback starts only
            // when this event calls the page's playAd.
            case "loaded":
                evaluateScript("playAd();");
                break;

            case "firstquartile":
                break;

            case "midpoint":
                break;

            case "thirdquartile":
                break;

            case "resume":
                break;

            case "pause":
                break;

            // The host is told of the failure first and then of the close.
            case "adError":
                if (getActivity() instanceof TellalinAdActivity) {
                    ((TellalinAdActivity) getActivity())
                            .onAdFailed(AdActionListener.AdType.AD_TYPE_TELLALIN);
                }
                closeAd();
                break;

            case "complete":
                break;

            // The steps run in this order: completion is reported, then the ad is closed, then,
            // for a rewarded ad that was not skipped, the gratification trackers fire and the
            // reward callback runs. A skipped ad gets only the close.
            case "allAdsCompleted":
                if (getActivity() != null && getActivity() instanceof TellalinAdActivity) {
                    if (!skipped) {
                        ((TellalinAdActivity) getActivity()).onAdCompleted(
                                AdActionListener.AdType.AD_TYPE_TELLALIN);
                    }
                    closeAd();
                    // isRewarded comes from the config read out of the AD_CONFIG argument.
                    if (!skipped && adConfig.isRewarded) {
                        fireTrackers(TellalinEvents.VIDEO_EVENT_GRATIFICATION.getDescription());
                        ((TellalinAdActivity) getActivity())
                                .onAdGratified(AdActionListener.AdType.AD_TYPE_TELLALIN);
                    }
                }
                break;

            default:
                Logger.d("unhandled event triggered: " + eventName);
                break;
        }
    }

    /**
     * Only notifies the host; the fragment does not remove itself, and false is passed through to
     * onAdClosed as it stands.
     */
    private void closeAd() {
        if (getActivity() instanceof TellalinAdActivity) {
            ((TellalinAdActivity) getActivity())
                    .onAdClosed(AdActionListener.AdType.AD_TYPE_TELLALIN, false);
        }
    }

    /**
     * Sends one TrackerRequest for each usable URL listed under the key in the campaign's tracker
     * map. A null map or a key not in the map is logged, while a present key with a null or empty
     * list is skipped without a log line.
     */
    private void fireTrackers(String key) {
        if (adCampaign.getTrackers() != null
                && adCampaign.getTrackers().containsKey(key)) {
            List<String> trackerList = adCampaign.getTrackers().get(key);
            if (trackerList != null && !trackerList.isEmpty()) {
                for (String trackerUrl : trackerList) {
                    // Entries that Validator.isUsableString rejects are skipped, and the rest are
                    // trimmed, so " u " is requested as "u".
                    if (Validator.isUsableString(trackerUrl)) {
                        trackerUrl = trackerUrl.trim();
                        // Each request gets the application context and the campaign's offer id.
                        new TrackerRequest(activity.getApplicationContext(),
                                trackerUrl, adCampaign.getOfferId()).execute();
                    }
                }
            }
        } else {
            Logger.i("no trackers found for " + key);
        }
    }

    /**
     * The fragment's whole view is a full-screen, black TellalinWebView. The window is made
     * hardware-accelerated and fullscreen before the web view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored here because the other members read this field, not getActivity, for their
        // context.
        activity = getActivity();

        // Arguments are read before the web view exists, so they are in place before any event
        // handler uses adCampaign or adConfig.
        loadArguments();

        // These window flags are set before the web view is built. release later clears only
        // keep-screen-on, so fullscreen and hardware acceleration stay on the window after the
        // fragment ends.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getActivity().getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setup has to run before anything loads: it enables scripts, DOM storage and autoplay,
        // and keeps the screen on until release.
        webView = new TellalinWebView(activity);
        this.webView.setup(activity);

        RelativeLayout.LayoutParams relativeLayoutlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        this.webView.setLayoutParams(relativeLayoutlp);
        this.webView.setBackgroundColor(Color.BLACK);

        // The container is not used; the web view itself is the fragment's view, and onViewCreated
        // receives it as its view.
        return this.webView;
    }

    @Override
    public void onDestroy() {
        // release clears keep-screen-on, unloads the page and destroys the view. The field is then
        // nulled so the destroyed view is not kept.
        if (webView != null) {
            webView.release();
        }
        webView = null;
        super.onDestroy();
    }

    /**
     * Runs after onCreateView, so webView and the argument fields are already set.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clients are set before loading so that onPageFinished and the bridge handling are in
        // place for the first load.
        setupWebView();
        loadContent();
        // The close button goes on after the content load has started, as a child of the web view.
        addCloseButton(view);
        // The play tracker fires as soon as the view is created, before any ad has loaded.
        fireTrackers(TellalinEvents.VIDEO_EVENT_PLAY_BUTTON_CLICK.getDescription());
    }

    private static class ImaHtml {
        /**
         * The global functions prepareIMA, initIMAWithTag and playAd are the entry points the
         * fragment calls. Building the wrapper sends wrapperPrepared and sets autoPlayAdBreaks to
         * false. Once the ads manager loads, every listed ad and error event type is forwarded
         * through notifyNative as adEvent, and window resizes make the ads manager resize to the
         * container width and video height.
         */
        private static String html = "<html>\n" +
                "  <head>\n" +
                "    <link rel=\"stylesheet\" href=\"https://assets.example/sdkplugin/imasupport/style.css\" />\n" +
                "    <link rel=\"stylesheet\" href=\"https://assets.example/sdkplugin/imasupport/video-js.min.css\" />\n" +
                "    <link rel=\"stylesheet\" href=\"https://assets.example/sdkplugin/imasupport/videojs.ads.css\" />\n" +
                "    <link rel=\"stylesheet\" href=\"https://assets.example/sdkplugin/imasupport/videojs.ima.css\" />\n" +
                "  </head>\n" +
                "  <body>\n" +
                "    <div id=\"tellalin-ima-adcontainer\" class=\"tellalin-ima-adcontainer\">\n" +
                "      <div id=\"tellalin-ima-videoplayer\" class=\"tellalin-ima-videoplayer\">\n" +
                "        <video id=\"tellalin-video-ad\" class=\"video-js vjs-default-skin vjs-fullscreen tellalin-video-ad\" autoplay preload=\"auto\"\n" +
                "        poster=\"https://static.example/video-js-4.12/poster.png\"></video>\n" +
                "      </div>\n" +
                "    </div>\n" +
                "\n" +
                "    <script src=\"https://imasdk.googleapis.com/js/sdkloader/ima3.js\"></script>\n" +
                "    <script src=\"https://assets.example/sdkplugin/imasupport/video.min.js\"></script>\n" +
                "    <script src=\"https://assets.example/sdkplugin/imasupport/videojs.ads.min.js\"></script>\n" +
                "    <script src=\"https://assets.example/sdkplugin/imasupport/videojs.ima.js\"></script>\n" +
                "    <script type=\"text/javascript\">\n" +
                "      /**\n" +
                "       * console logger\n" +
                "       **/\n" +
                "      (function() {\n" +
                "        var LOG_LEVEL = {\n" +
                "            \"DEBUG\"   : 0,\n" +
                "            \"INFO\"    : 1,\n" +
                "            \"WARNING\" : 2,\n" +
                "            \"ERROR\"   : 3\n" +
                "        };\n" +
                "\n" +
                "        var logLevel = LOG_LEVEL.DEBUG;\n" +
                "\n" +
                "        var log = window.log = {};\n" +
                "        \n" +
                "        log.d = function(msg) {\n" +
                "            if (logLevel <= LOG_LEVEL.DEBUG) {\n" +
                "                console.log(\"[DEBUG] \" + msg);\n" +
                "            }\n" +
                "        };\n" +
                "        \n" +
                "        log.i = function(msg) {\n" +
                "            if (logLevel <= LOG_LEVEL.INFO) {\n" +
                "                console.log(\"[INFO] \" + msg);\n" +
                "            }\n" +
                "        };\n" +
                "        \n" +
                "        log.w = function(msg) {\n" +
                "            if (logLevel <= LOG_LEVEL.WARNING) {\n" +
                "                console.log(\"[WARN] \" + msg);\n" +
                "            }\n" +
                "        };\n" +
                "        \n" +
                "        log.e = function(msg) {\n" +
                "            console.log(\"[ERROR] \" + msg);\n" +
                "        };\n" +
                "      } ());\n" +
                "\n" +
                "\n" +
                "\n" +
                "      /**\n" +
                "       * bridge\n" +
                "       **/\n" +
                "      (function() {\n" +
                "        window.tellalinNativeBridge = {};\n" +
                "        window.tellalinNativeBridge.notifyNative = function(operation, params) {\n" +
                "          log.i('notifying native of: ' + operation + ' , with params: ' + params);\n" +
                "          \n" +
                "          var command = operation + \"?params=\" + params;\n" +
                "        \n" +
                "          var iframe = document.createElement(\"IFRAME\");\n" +
                "          iframe.setAttribute(\"src\", \"tellalinbridge://\" + command);\n" +
                "          document.documentElement.appendChild(iframe);\n" +
                "          iframe.parentNode.removeChild(iframe);\n" +
                "          iframe = null;\n" +
                "        };\n" +
                "      } ());\n" +
                "\n" +
                "\n" +
                "\n" +
                "      /**\n" +
                "       * SDK-IMA Wrapper\n" +
                "       **/\n" +
                "      var TellalinIMAWrapper = function(debugEnabled) {\n" +
                "        log.i('preparing ima wrapper for sdk...');\n" +
                "\n" +
                "        this.player = videojs('tellalin-video-ad');\n" +
                "        this.player.fluid(true);\n" +
                "\n" +
                "        // Remove controls from the player on iPad to stop native controls from stealing our click\n" +
                "        if (navigator.userAgent.match(/iPad/i) || navigator.userAgent.match(/Android/i)){\n" +
                "          var contentPlayer =  document.getElementById('content_video_html5_api');\n" +
                "          if (contentPlayer != null && contentPlayer.hasAttribute('controls')) {\n" +
                "            contentPlayer.removeAttribute('controls');\n" +
                "          }\n" +
                "\n" +
                "          this.player.controls(false);\n" +
                "        }\n" +
                "\n" +
                "        var options = {\n" +
                "          debug: debugEnabled,\n" +
                "          id: 'tellalin-video-ad',\n" +
                "          autoPlayAdBreaks: false,\n" +
                "          showControlsForJSAds: false,\n" +
                "          adsManagerLoadedCallback: this.adsManagerLoadedCallback.bind(this)\n" +
                "        };\n" +
                "        this.player.ima(options);\n" +
                "\n" +
                "        this.player.ima.setAdBreakReadyListener(function(){\n" +
                "          log.i('ad-break ready, attempting ad playback...');\n" +
                "          this.player.ima.playAdBreak();\n" +
                "        });\n" +
                "\n" +
                "        tellalinNativeBridge.notifyNative('wrapperPrepared');\n" +
                "      };\n" +
                "\n" +
                "      TellalinIMAWrapper.prototype.initWithAdTag = function(adTag, isAdTagAUrl) {\n" +
                "        log.i('initializing ima...');\n" +
                "\n" +
                "        this.player.ima.initializeAdDisplayContainer();\n" +
                "\n" +
                "        if (isAdTagAUrl) {\n" +
                "          this.player.ima.setContentWithAdTag(null, adTag, false);\n" +
                "        } else {\n" +
                "          this.player.ima.setContentWithAdsResponse(null, adTag, false);\n" +
                "        }\n" +
                "\n" +
                "        this.player.ima.requestAds();\n" +
                "      };\n" +
                "\n" +
                "      TellalinIMAWrapper.prototype.adsManagerLoadedCallback = function(event) {\n" +
                "        log.i('ads-manager loaded, registering remaining listners...');\n" +
                "        \n" +
                "        var events = [\n" +
                "            google.ima.AdEvent.Type.AD_BREAK_READY,\n" +
                "            google.ima.AdEvent.Type.AD_CAN_PLAY,\n" +
                "            google.ima.AdEvent.Type.AD_METADATA,\n" +
                "            google.ima.AdEvent.Type.ALL_ADS_COMPLETED,\n" +
                "            google.ima.AdEvent.Type.CLICK,\n" +
                "            google.ima.AdEvent.Type.COMPLETE,\n" +
                "            google.ima.AdEvent.Type.CONTENT_PAUSE_REQUESTED,\n" +
                "            google.ima.AdEvent.Type.CONTENT_RESUME_REQUESTED,\n" +
                "            google.ima.AdEvent.Type.DURATION_CHANGE,\n" +
                "            google.ima.AdEvent.Type.EXPANDED_CHANGED,\n" +
                "            google.ima.AdEvent.Type.FIRST_QUARTILE,\n" +
                "            google.ima.AdEvent.Type.IMPRESSION,\n" +
                "            google.ima.AdEvent.Type.INTERACTION,\n" +
                "            google.ima.AdEvent.Type.LINEAR_CHANGED,\n" +
                "            google.ima.AdEvent.Type.LOADED,\n" +
                "            google.ima.AdEvent.Type.LOG,\n" +
                "            google.ima.AdEvent.Type.MIDPOINT,\n" +
                "            google.ima.AdEvent.Type.PAUSED,\n" +
                "            google.ima.AdEvent.Type.RESUMED,\n" +
                "            google.ima.AdEvent.Type.SKIPPABLE_STATE_CHANGED,\n" +
                "            google.ima.AdEvent.Type.SKIPPED,\n" +
                "            google.ima.AdEvent.Type.STARTED,\n" +
                "            google.ima.AdEvent.Type.THIRD_QUARTILE,\n" +
                "            google.ima.AdEvent.Type.USER_CLOSE,\n" +
                "            google.ima.AdEvent.Type.VIEWABLE_IMPRESSION,\n" +
                "            google.ima.AdEvent.Type.VOLUME_CHANGED,\n" +
                "            google.ima.AdEvent.Type.VOLUME_MUTED,\n" +
                "            google.ima.AdErrorEvent.Type.AD_ERROR\n" +
                "        ];\n" +
                "\n" +
                "        for (var index = 0; index < events.length; index++) {\n" +
                "          log.i('registering listner for ' + events[index]);\n" +
                "          this.player.ima.addEventListener(events[index], this.onAdEvent.bind(this));\n" +
                "        }\n" +
                "\n" +
                "        window.addEventListener('resize', this.onWindowResize.bind(this));\n" +
                "      };\n" +
                "\n" +
                "      TellalinIMAWrapper.prototype.onAdEvent = function(event) {\n" +
                "        var message = 'Ad event: ' + event.type;\n" +
                "        log.i(message);\n" +
                "\n" +
                "        // notify this event to native\n" +
                "        window.tellalinNativeBridge.notifyNative('adEvent', event.type);\n" +
                "      };\n" +
                "\n" +
                "      TellalinIMAWrapper.prototype.playAd = function() {\n" +
                "        this.player.ima.playAdBreak();\n" +
                "      };\n" +
                "\n" +
                "      TellalinIMAWrapper.prototype.onWindowResize = function() {\n" +
                "        var adContainer = document.getElementById('tellalin-ima-adcontainer');\n" +
                "          var videoElement = document.getElementById('tellalin-video-ad');\n" +
                "          var adContainerWidth = adContainer.offsetWidth;\n" +
                "          var videoHeight = videoElement.offsetHeight;\n" +
                "\n" +
                "          var adsManager = this.player.ima.getAdsManager();\n" +
                "          if (adsManager) {\n" +
                "            adsManager.resize(adContainerWidth, videoHeight, google.ima.ViewMode.NORMAL);\n" +
                "          }\n" +
                "      };\n" +
                "\n" +
                "      function prepareIMA(debugEnabled) {\n" +
                "        window.imaAds = new TellalinIMAWrapper(debugEnabled);\n" +
                "      }\n" +
                "\n" +
                "      function initIMAWithTag(adTag, isAdTagAUrl) {\n" +
                "        window.imaAds.initWithAdTag(adTag, isAdTagAUrl);\n" +
                "      }\n" +
                "\n" +
                "      function playAd() {\n" +
                "        window.imaAds.playAd();\n" +
                "      }\n" +
                "      \n" +
                "    </script>\n" +
                "  </body>\n" +
                "</html>\n";

        /**
         * Returns the same string on every call.
         */
        public static String getHtml() {
            return html;
        }
    }
}
