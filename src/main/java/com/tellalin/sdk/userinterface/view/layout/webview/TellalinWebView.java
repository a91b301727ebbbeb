package com.tellalin.sdk.userinterface.view.layout.webview;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tellalin.sdk.debugging.Logger;

/**
 * WebView for the web video ad: scripts, DOM storage, local wrapper files and playback without a
 * tap are allowed, and the host window is kept awake while the ad is shown.
 */
public class TellalinWebView extends WebView {
    /**
     * Kept from setup so that release clears the keep-screen-on flag on the same window. Calling
     * release before setup would throw on this null field.
     */
    private Activity activity;

    public TellalinWebView(Context context) {
        super(context);
    }

    public void setup(Activity activity) {
        this.activity = activity;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The stored HTML wrapper may be a local file.
        settings.setAllowFileAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // This WebView setting is static, so the SDK log flag turns page debugging on or off for
        // every web view in the process, not only this one.
        setWebContentsDebuggingEnabled(Logger.getShouldLog());
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Stops the page, unloads it and destroys the view. The view cannot be used afterwards.
     */
    public void release() {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        stopLoading();
        loadUrl("about:blank");
        removeAllViews();
        destroy();
    }
}
