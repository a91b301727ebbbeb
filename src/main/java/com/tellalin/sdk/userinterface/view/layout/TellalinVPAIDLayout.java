package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tellalin.sdk.utils.StringUtils;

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
        settings.setMediaPlaybackRequiresUserGesture(false);
        webViewVPAID.setBackgroundColor(Color.BLACK);
        addView(webViewVPAID, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(CENTER_IN_PARENT);
        addView(progressBar, progressParams);

        imgBtnTriggerInfoPopUp = new ImageView(context);
        imgBtnTriggerInfoPopUp.setTag("tellalin_tag_trigger_info_button");
        ShapeDrawable infoIcon = new ShapeDrawable(new OvalShape());
        infoIcon.getPaint().setColor(Color.WHITE);
        imgBtnTriggerInfoPopUp.setImageDrawable(infoIcon);
        imgBtnTriggerInfoPopUp.setColorFilter(Color.parseColor("#50ffffff"));
        imgBtnTriggerInfoPopUp.setVisibility(GONE);
        int infoSize = StringUtils.dpToPixels(context, 24);
        LayoutParams infoParams = new LayoutParams(infoSize, infoSize);
        infoParams.addRule(ALIGN_PARENT_TOP);
        infoParams.addRule(ALIGN_PARENT_LEFT);
        int margin = StringUtils.dpToPixels(context, 10);
        infoParams.setMargins(margin, margin, margin, margin);
        addView(imgBtnTriggerInfoPopUp, infoParams);

        infoPopupView = new InfoPopupView(context);
        infoPopupView.setTag("tellalin_tag_info_pop_up");
        infoPopupView.setVisibility(GONE);
        LayoutParams popupParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popupParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(infoPopupView, popupParams);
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
