package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellalin.nexagemraid.LocationCallback;
import com.tellalin.nexagemraid.permissions.ActionPermissions;
import com.tellalin.sdk.analytics.moat.MoatManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.userinterface.card.BaseCard;
import com.tellalin.sdk.userinterface.card.overlay.AdOverlay;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.Validator;

/**
 * MRAID screen: a web view showing the creative, the info button (hidden until the controller
 * shows it) and the feedback popup (hidden).
 * <p>
 * The page talks to the SDK through mraid://command?params URLs, for example mraid://close,
 * mraid://resize?width=..&height=..&offsetX=..&offsetY=.., mraid://open?url=..,
 * mraid://createCalendarEvent?eventJSON=.., mraid://storePicture?url=.., mraid://playVideo?url=..,
 * mraid://playAudio?url=.., mraid://openCamera, mraid://unload and
 * mraid://setShakeProperties?interval=..&threshold=.. (also setTiltProperties and
 * setHeadingProperties). Other URLs the page opens are routed by scheme like card clicks. The SDK
 * tells the page through the mraid object (loaded from the stored mraid path) about readiness,
 * shakes, tilts, heading, location and network.
 */
public class TellalinMRAIDViewLayout extends RelativeLayout {
    /**
     * Native features a creative may ask for; IntentLauncher carries out only these (through
     * ActionPermissions).
     */
    public final String[] nativeFeatures = {ActionPermissions.TEL, ActionPermissions.SMS, ActionPermissions.CALENDAR, ActionPermissions.STORE_PICTURE};
    /**
     * Fixed at construction; when false, resize commands are ignored without asking the
     * controller.
     */
    private final boolean expandable;
    private final WebView webView;
    private final ImageView imgBtnTriggerInfoPopUp;
    private final InfoPopupView infoPopupView;
    /**
     * Assigned in loadContent before the page starts loading, so the web view client's first
     * callback already finds it.
     */
    private LocationCallback callback;
    /**
     * 2 means interstitial; any other value is reported to the page as inline.
     */
    private int adType;

    /**
     * @param expandable whether the creative may resize its view
     */
    public TellalinMRAIDViewLayout(Context context, boolean expandable) {
        super(context);
        this.expandable = expandable;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The client turns every navigation into a command or an action, so the creative cannot
        // replace its own page.
        webView.setWebViewClient(new MraidWebViewClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        infoPopupView = new InfoPopupView(context);
        // The returned button is the one initInfoPopup later wires to the callback.
        imgBtnTriggerInfoPopUp = infoPopupView.addWithInfoButton(this);
    }

    /**
     * Loads the creative; the card's JavaScript interface, if any, is registered as "Android".
     * Interstitials (adType 2) get a Moat web view tracker, which the holder starts.
     */
    public void loadContent(String baseUrl, String html, LocationCallback callback, int adType, BaseCard card) {
        this.callback = callback;
        this.adType = adType;
        AdOverlay jsInterface = card.createJsInterface();
        if (jsInterface != null) {
            // Added before loadDataWithBaseURL: a JavaScript interface added later is visible to
            // the page only after a reload.
            webView.addJavascriptInterface(jsInterface, "Android");
        }
        if (adType == 2) {
            // No video may have run before to set up the tracker; network info is unused there.
            MoatManager.getInstance().initMoatTracker(getContext(), card.getAdCampaign(), null);
            MoatManager.getInstance().getMoatTracker().createWebViewTracker(webView, card.getAdCampaign());
        }
        // The mraid script is prepended so it runs before the creative's own scripts. With no
        // usable path the creative loads without it, and unless it defines mraid itself, every
        // fireJs call is skipped.
        String mraidPath = Store.getInstance(getContext()).getMraidAndroidPath();
        if (Validator.isUsableString(mraidPath)) {
            html = "<script src=\"" + mraidPath + "\"></script>" + html;
        }
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    /**
     * Called by the controller once the page has loaded; tells the page it is ready.
     */
    public void onContentLoaded() {
        // The placement type is sent before the ready event, so it is already set when the page's
        // ready handlers run.
        fireJs("mraid.setPlacementType('" + (adType == 2 ? "interstitial" : "inline") + "')");
        fireJs("mraid.fireReadyEvent()");
    }

    /**
     * Wires the info button and the feedback popup to the controller.
     */
    public void initInfoPopup() {
        // Must run after loadContent: callback is null before it, which would leave the info
        // button with no click listener.
        imgBtnTriggerInfoPopUp.setOnClickListener(callback);
        infoPopupView.setOnReportSubmitListener(new InfoPopupView.ReportSubmitListener() {
            @Override
            public void onDismiss() {
                // Dismissing only hides the popup by its tag; nothing is submitted.
                callback.setTagVisibility("tellalin_tag_info_pop_up", View.GONE);
            }

            @Override
            public void onReportSubmit(String feedbackReasonType, String feedbackReasonDesc, String feedbackCategory) {
                callback.submitFeedback(feedbackReasonType, feedbackReasonDesc, feedbackCategory);
            }
        });
    }

    /**
     * Passes the device heading (degrees) to the page.
     */
    public void fireHeadingChange(double heading) {
        // Doubles are concatenated in Java's format, e.g. 90.0 or 1.0E-4, which JavaScript reads
        // as the same number.
        fireJs("mraid.fireHeadingChangeEvent(" + heading + ")");
    }

    /**
     * Passes a tilt with its accelerometer x, y and z to the page.
     */
    public void fireTilt(double x, double y, double z) {
        fireJs("mraid.fireTiltEvent(" + x + "," + y + "," + z + ")");
    }

    /**
     * Passes a shake to the page.
     */
    public void fireShake() {
        fireJs("mraid.fireShakeEvent()");
    }

    public void setCurrentLocation(Location location) {
        // Latitude and longitude are in degrees and accuracy in metres, as Location gives them;
        // location must not be null.
        fireJs("mraid.setLocation(" + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy() + ")");
    }

    public void setCurrentNetwork(String networkType) {
        fireJs("mraid.setNetwork('" + networkType + "')");
    }

    /**
     * The page's "Android" interface calls this from the JavaScript bridge thread, and a web view
     * takes calls on the main thread only.
     */
    public void pauseWebView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.onPause();
            }
        });
    }

    /**
     * removeView comes before destroy, because a WebView should be destroyed only after it has
     * been detached from the view hierarchy.
     */
    public void releaseWebView(WebView webView) {
        removeView(webView);
        webView.stopLoading();
        webView.destroy();
    }

    public WebView getWebView() {
        return webView;
    }

    public ImageView getImgBtnTriggerInfoPopUp() {
        return imgBtnTriggerInfoPopUp;
    }

    public InfoPopupView getTellalinInfoPopupView() {
        return infoPopupView;
    }

    private void fireJs(String call) {
        // The guard keeps events sent without the mraid script from throwing on the page; the
        // result is ignored.
        webView.evaluateJavascript("if (window.mraid) " + call + ";", null);
    }

    private void handleCommand(Uri uri) {
        // String.valueOf turns a missing host into "null", which falls to the default branch
        // instead of throwing.
        switch (String.valueOf(uri.getHost())) {
            case "close":
                callback.mraidViewClose(this);
                break;
            case "unload":
                callback.mraidViewDismissed(this);
                break;
            case "resize":
                // parseInt throws on a missing or non-numeric parameter; shouldOverrideUrlLoading
                // catches it, logs it and drops the command.
                resize(Integer.parseInt(uri.getQueryParameter("width")), Integer.parseInt(uri.getQueryParameter("height")),
                        Integer.parseInt(uri.getQueryParameter("offsetX")), Integer.parseInt(uri.getQueryParameter("offsetY")));
                break;
            case "open":
                // Uses the same scheme routing as links the page follows directly.
                openUrl(uri.getQueryParameter("url"));
                break;
            case "createCalendarEvent":
                callback.mraidNativeFeatureCreateCalendarEvent(uri.getQueryParameter("eventJSON"));
                break;
            case "storePicture":
                callback.mraidNativeFeatureStorePicture(uri.getQueryParameter("url"));
                break;
            case "playVideo":
                callback.mraidNativeFeaturePlayVideo(uri.getQueryParameter("url"));
                break;
            case "playAudio":
                callback.mraidNativeFeaturePlayAudio(uri.getQueryParameter("url"));
                break;
            case "openCamera":
                callback.mraidNativeFeatureOpenCamera();
                break;
            case "setShakeProperties":
                callback.setShakeProperties(uri.getQueryParameter("interval"), uri.getQueryParameter("threshold"));
                break;
            case "setTiltProperties":
                callback.setTiltProperties(uri.getQueryParameter("interval"), uri.getQueryParameter("threshold"));
                break;
            case "setHeadingProperties":
                callback.setHeadingProperties(uri.getQueryParameter("interval"), uri.getQueryParameter("threshold"));
                break;
            default:
                Logger.d("Unknown mraid command " + uri);
                break;
        }
    }

    /**
     * Routes a URL by scheme, as BaseCard.handleClick does for card clicks; anything else opens in
     * the browser.
     */
    private void openUrl(String url) {
        // Lower-casing lets "TEL:" match "tel", and a URL with no scheme becomes "null" and goes
        // to the browser. A missing url parameter makes Uri.parse throw, which the caller catches.
        switch (String.valueOf(Uri.parse(url).getScheme()).toLowerCase()) {
            case "tel":
                callback.mraidNativeFeatureCallTel(url);
                break;
            case "sms":
            // Both SMS schemes go to the same handler.
            case "smsto":
                callback.mraidNativeFeatureSendSms(url);
                break;
            case "mailto":
                callback.mraidNativeFeatureSendMail(url);
                break;
            case "whatsapp":
                callback.mraidNativeFeatureSendWhatsApp(url);
                break;
            case "share":
                callback.mraidNativeFeatureSendMessage(url);
                break;
            case "intent":
                callback.mraidNativeFeatureOpenIntent(url);
                break;
            default:
                callback.mraidNativeFeatureOpenBrowser(url);
                break;
        }
    }

    /**
     * Sizes and offsets are in dp; only an expandable layout resizes, and only when the controller
     * agrees.
     */
    private void resize(int width, int height, int offsetX, int offsetY) {
        // The controller is asked before any layout change, and only a true answer resizes.
        if (expandable && callback.mraidViewResize(this, width, height, offsetX, offsetY)) {
            // Each value is converted from dp to pixels for this screen, so a command gives the
            // same physical size on every density.
            LayoutParams params = new LayoutParams(StringUtils.dpToPixels(getContext(), width), StringUtils.dpToPixels(getContext(), height));
            params.leftMargin = StringUtils.dpToPixels(getContext(), offsetX);
            params.topMargin = StringUtils.dpToPixels(getContext(), offsetY);
            // Only the web view moves; the info button and popup keep their places in the full
            // layout.
            webView.setLayoutParams(params);
        }
    }

    private class MraidWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Both are raised on every finished load, interstitial or inline, and loaded always
            // comes before displayed.
            callback.mraidInterstitialLoaded(TellalinMRAIDViewLayout.this);
            callback.mraidViewDisplayed(TellalinMRAIDViewLayout.this);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the description reaches the controller; the error code and failing URL are
            // dropped.
            callback.mraidViewError(TellalinMRAIDViewLayout.this, description);
        }

        /**
         * The page never navigates away: every URL is a command or an action for the controller.
         * Failures are logged and the URL is dropped.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.i("Handle MRAID url " + url);
            try {
                Uri uri = Uri.parse(url);
                if ("mraid".equalsIgnoreCase(uri.getScheme())) {
                    handleCommand(uri);
                } else {
                    openUrl(url);
                }
            } catch (Throwable th) {
                Logger.printStackTrace("MRAID url failed", th);
            }
            // Returning true on every path, failures included, keeps the web view from loading the
            // URL itself.
            return true;
        }
    }
}
