/*
 * Builds, in code, a black full-screen RelativeLayout with a web view set up to run scripts, keep
 * DOM storage and play media, a centred spinner above it, and the info button with its feedback
 * popup. Nothing here loads a page or sets listeners; the getters hand the views to the code that
 * does.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Full-screen VPAID screen: a script-enabled WebView, a centred progress bar shown until the page
 * loads, the info button (hidden until the presenter shows it) and the feedback popup (hidden).
 */
public class TellalinVPAIDLayout extends RelativeLayout {
    private final WebView webViewVPAID;
    private final ProgressBar progressBar;
    private final ImageView imgBtnTriggerInfoPopUp;
    private final InfoPopupView infoPopupView;

    public TellalinVPAIDLayout(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.BLACK);

        webViewVPAID = new WebView(context);
        WebSettings settings = webViewVPAID.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start audio and video on its own, without a tap on the web view first.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // A black web view matches the layout behind it while the page is still blank.
        webViewVPAID.setBackgroundColor(Color.BLACK);
        addView(webViewVPAID, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(CENTER_IN_PARENT);
        // Unlike most views in these layouts, the spinner starts visible; being added after the
        // web view, it draws on top of it.
        addView(progressBar, progressParams);

        infoPopupView = new InfoPopupView(context);
        imgBtnTriggerInfoPopUp = infoPopupView.addWithInfoButton(this);
    }

    public WebView getWebViewVPAID() {
        return webViewVPAID;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public ImageView getImgBtnTriggerInfoPopUp() {
        return imgBtnTriggerInfoPopUp;
    }

    public InfoPopupView getTellalinInfoPopupView() {
        return infoPopupView;
    }
}
