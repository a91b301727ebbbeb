/*
 * The presenter drives the ad and calls back here to load markup or to report events. onCreateView
 * sets the window flags, builds the presenter and its layout, takes the WebView and progress bar
 * from that layout and registers the WebView for tracking; onViewCreated then binds the web
 * clients, starts tracking and starts the ad, in that order. Ad events are forwarded to the host
 * activity only while one is attached. The WebView is torn down at most once, through release or
 * onDestroy, guarded by the destroyed flag.
 */
package com.tellalin.sdk.userinterface.view.video;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.analytics.moat.MoatManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.userinterface.card.AdActionListener;
import com.tellalin.sdk.userinterface.card.VpaidAdContract;
import com.tellalin.sdk.userinterface.card.VpaidInterstitialPresenter;
import com.tellalin.sdk.userinterface.view.layout.TellalinVPAIDLayout;
import com.tellalin.sdk.utils.StringUtils;

/**
 * Full-screen VPAID ad shown in a WebView, hosted by TellalinAdActivity.
 */
public class VpaidAdFragment extends Fragment implements VpaidAdContract.AdEventListener {
    /**
     * Created in onCreateView; every method that uses it relies on the view having been created.
     */
    private VpaidInterstitialPresenter vpaidController;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Set after the WebView is torn down, so a later release or onDestroy does nothing.
     */
    private boolean destroyed;

    private void bindWebClients() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished page load, so a page that loads more than once hides the
                // spinner and reports ready each time.
                hideProgressBar(false);
                onAdReady();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.i("Handle VPAID card click url" + url);
                // A URL passing isValidString goes to the presenter and is reported as handled, so
                // the WebView does not navigate, even when the click handler throws; any other URL
                // returns false and the WebView loads it itself.
                boolean executed = false;
                if (StringUtils.isValidString(url)) {
                    try {
                        vpaidController.onUrlClicked(url);
                    } catch (TellalinException e) {
                        Logger.printStackTrace("VPAID Click Failed", e);
                    }
                    executed = true;
                }

                return executed;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.d("FROM JS Console :: " + consoleMessage.message());
                // Returning true marks the message as handled; console output and alerts go only
                // to the log, and no default alert dialog is shown.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.d("FROM JS Console :: " + message);
                return true;
            }
        });
    }

    @Override
    public void release() {
        if (webView != null) {
            destroyWebView(webView);
        }
    }

    public void destroyWebView(WebView webView) {
        // Detaches both clients and blanks the page before pausing and clearing child views, so
        // later page events no longer reach this fragment's clients.
        if (webView != null && !destroyed) {
            webView.clearHistory();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.loadUrl("about:blank");

            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();

            // destroy is called only above KITKAT; on older versions the WebView is cleared and
            // the reference dropped without destroying it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                webView.destroy();
            }

            this.webView = null;
            destroyed = true;
        }
    }

    @Override
    public void loadHtml(String data) {
        try {
            // Any Throwable from the WebView is logged and not rethrown.
            webView.loadData(data, "text/html", "UTF-8");
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void loadHtmlWithBaseUrl(String baseUrl, String data) {
        try {
            // Relative links in the markup resolve against baseUrl.
            webView.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", "");
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
    }

    @Override
    public void onAdClosed(boolean redirectionExecuted) {
        // Skipped while detached, since the cast needs a live host activity.
        if (getActivity() != null) {
            ((TellalinAdActivity) getActivity()).onAdClosed(AdActionListener.AdType.AD_TYPE_TELLALIN, redirectionExecuted);
        }
    }

    public void requestClose() {
        vpaidController.onCloseRequested();
    }

    public void hideProgressBar(boolean hidden) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAdReady() {
        if (getActivity() != null) {
            ((TellalinAdActivity) getActivity()).onAdDisplayed(AdActionListener.AdType.AD_TYPE_TELLALIN);
            // The info button is shown and its listeners wired only when the presenter asks for
            // feedback; otherwise it is hidden.
            if (vpaidController.shouldShowFeedback()) {
                vpaidController.setupListeners();
                vpaidController.applyViewVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
            } else {
                vpaidController.applyViewVisibility("tellalin_tag_trigger_info_button", View.GONE);
            }
        }
    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onAdPaused() {

    }

    @Override
    public void onAdResumed() {

    }

    @Override
    public void onAdSkipped() {
        if (getActivity() != null) {
            ((TellalinAdActivity) getActivity()).onAdSkipped(AdActionListener.AdType.AD_TYPE_TELLALIN);
        }
    }

    @Override
    public void onRewardGranted() {
        if (getActivity() != null) {
            ((TellalinAdActivity) getActivity()).onAdGratified(AdActionListener.AdType.AD_TYPE_TELLALIN);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getActivity must be non-null here, since the window flags are set on it before anything
        // else is built.
        Activity activity = getActivity();
        // The host activity must be a TellalinAdActivity, since it is cast and its ad info used.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The presenter's view must be the VPAID layout type, because it is cast to reach its
        // WebView and progress bar.
        vpaidController = new VpaidInterstitialPresenter(activity, this, ((TellalinAdActivity) activity).getAdData());
        TellalinVPAIDLayout vpaidLayout = (TellalinVPAIDLayout) vpaidController.createView(activity);
        webView = vpaidLayout.getWebViewVPAID();
        // The tracker is set up before a WebView tracker is created on it; onViewCreated starts
        // that tracking afterwards.
        MoatManager.getInstance().initMoatTracker(activity, ((TellalinAdActivity) activity).getAdData(), ((TellalinAdActivity) activity).getAdNetworkInfo());
        MoatManager.getInstance().getMoatTracker().createWebViewTracker(webView, ((TellalinAdActivity) activity).getAdData());

        progressBar = vpaidLayout.getProgressBar();
        return vpaidLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            destroyWebView(webView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // The null check skips the call once teardown has dropped the WebView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onPause();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.onResume();
            }
        }
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clients are bound after the view exists and before the ad starts, so the first page load
        // already reaches onPageFinished.
        bindWebClients();
        MoatManager.getInstance().getMoatTracker().startWebViewTracking();
        vpaidController.startAd();
    }
}
