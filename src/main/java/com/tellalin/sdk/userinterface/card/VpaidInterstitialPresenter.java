/*
 * Drives a full-screen VPAID interstitial. It builds the web view layout, hands the campaign's
 * VPAID markup to the event listener for loading, and reports progress through the campaign's
 * tracker URLs. Page script reaches it through a bridge registered as "Android", which can close
 * the ad or grant a reward. Native taps toggle an info popup whose report form submits feedback
 * and then closes the ad. Every close path goes through scheduleClose, which waits one second on
 * the main thread before stopping Moat tracking, notifying the listener and releasing it.
 * createView must run before setupListeners, applyViewVisibility or isInfoPopupVisible, because
 * they read the layout it stores.
 */
package com.tellalin.sdk.userinterface.card;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.analytics.moat.MoatManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.models.FeedbackRequest;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.SubmitFeedbackTask;
import com.tellalin.sdk.userinterface.card.overlay.AdOverlay;
import com.tellalin.sdk.userinterface.view.layout.InfoPopupView;
import com.tellalin.sdk.userinterface.view.layout.TellalinVPAIDLayout;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.Validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VpaidInterstitialPresenter extends BaseCard {
    private TellalinVPAIDLayout layout;
    private VpaidAdContract.AdEventListener listener;
    private AdConfig adConfig;
    /**
     * Maps an event description to the URLs to hit for that event. The constructor replaces this
     * empty map with the campaign's own map, and fireEvent tolerates that map being null.
     */
    private Map<String, List<String>> trackers = new HashMap<>();

    public VpaidInterstitialPresenter(Context context, VpaidAdContract.AdEventListener listener, AdCampaign campaign) {
        super(context);
        super.setAdCampaign(campaign);
        this.listener = listener;
        // The context must be a TellalinAdActivity; any other Context fails this cast with a
        // ClassCastException.
        this.adConfig = ((TellalinAdActivity) context).getAdConfig();
        this.trackers = adCampaign.getTrackers();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onCloseRequested() {
        // A user close request passes true, marking a redirection-executed close, while the bridge
        // and feedback closes pass false.
        close(true);
    }

    @Override
    protected void onTimerFinished() {

    }

    @Override
    protected void onTimerTick(long remaining) {

    }

    @Override
    public AdOverlay createJsInterface() {
        return null;
    }

    /**
     * Looks up trackers by the event's description string and passes them to trackUrls; with no
     * tracker map nothing is sent.
     */
    private void fireEvent(TellalinEvents event) {
        if (trackers != null) {
            trackUrls(trackers.get(event.getDescription()));
        }
    }

    /**
     * The runnable is posted to the main looper after 1000 ms, so the close work runs on the UI
     * thread even when it starts from a JavaScript bridge call. Inside it, Moat web view tracking
     * stops, the listener learns of the close, the close trackers fire, and only then is the
     * listener released.
     */
    private void scheduleClose(final boolean redirectionExecuted) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MoatManager.getInstance().getMoatTracker().stopWebViewTracking();
                listener.onAdClosed(redirectionExecuted);
                fireEvent(TellalinEvents.VIDEO_EVENT_CLOSE);
                listener.release();
            }
        }, 1000);
    }

    public View createView(Context context) {
        layout = new TellalinVPAIDLayout(context);
        // Exposes JavascriptBridge to the page as the global object "Android", so creative script
        // calls Android.closeInterstitial() or Android.gratifyInterstitial().
        layout.getWebViewVPAID().addJavascriptInterface(new JavascriptBridge(context), "Android");
        return layout;
    }

    /**
     * Play-click trackers fire before loading. The VPAID markup is loaded against the campaign's
     * interstitial base URL when that string is valid, and without a base URL otherwise.
     * onAdStarted is reported right after the load request, not after the page finishes.
     */
    public void startAd() {
        fireEvent(TellalinEvents.VIDEO_EVENT_PLAY_BUTTON_CLICK);
        if (StringUtils.isValidString(adCampaign.getInterstitialBaseUrl())) {
            listener.loadHtmlWithBaseUrl(adCampaign.getInterstitialBaseUrl(), adCampaign.getVPAIDMedia(context));
        } else {
            listener.loadHtml(adCampaign.getVPAIDMedia(context));
        }
        listener.onAdStarted();
    }

    /**
     * Only the info-button tag is handled: it flips the popup between VISIBLE and GONE based on
     * its current state, and any other tag does nothing.
     */
    public void onTagClicked(View v) {
        String viewTag = (String) v.getTag();
        switch (viewTag) {
            case "tellalin_tag_trigger_info_button": {
                if (!isInfoPopupVisible()) {
                    applyViewVisibility("tellalin_tag_info_pop_up", View.VISIBLE);
                } else {
                    applyViewVisibility("tellalin_tag_info_pop_up", View.GONE);
                }
            }
            break;
        }
    }

    public void onUrlClicked(String url) throws TellalinException {
        handleClick(url, AdActionListener.AdType.AD_TYPE_TELLALIN);
    }

    /**
     * For the popup tag, VISIBLE clears the button's tint and GONE applies a fixed tint; other
     * flags such as INVISIBLE change nothing. For the info-button tag, the flag is applied to the
     * button as given.
     */
    public void applyViewVisibility(String viewTag, int visibilityFlag) {
        switch (viewTag) {
            case "tellalin_tag_info_pop_up": {
                if (visibilityFlag == View.VISIBLE) {
                    layout.getImgBtnTriggerInfoPopUp().setColorFilter(Color.TRANSPARENT);
                    layout.getTellalinInfoPopupView().setVisibility(visibilityFlag);
                } else if (visibilityFlag == View.GONE) {
                    int c = Color.parseColor("#50ffffff");
                    layout.getImgBtnTriggerInfoPopUp().setColorFilter(c);
                    layout.getTellalinInfoPopupView().setVisibility(visibilityFlag);
                }
            }
            break;
            case "tellalin_tag_trigger_info_button": {
                layout.getImgBtnTriggerInfoPopUp().setVisibility(visibilityFlag);
            }
            break;
        }
    }

    public void submitFeedback(String feedbackTypeOption, String feedbackTypeDescription, String category) {
        // Without an advertising id the feedback is dropped, and unlike the success path no close
        // is scheduled.
        if (Store.getInstance(context).getAdId().length() == 0) {
            Logger.d("Unable to get advertisingId,will not call submitFeedback api");
            return;
        }

        String offerId = "";
        // The offer id comes from the hosting activity's ad data, not from this presenter's
        // campaign. If no usable id is found, the error is logged and the ad stays open.
        if (context != null && context instanceof TellalinAdActivity) {
            AdCampaign adCampaign = ((TellalinAdActivity) context).getAdData();
            if (adCampaign != null) {
                offerId = adCampaign.getOfferId();
            }
        }

        if (!Validator.isUsableString(offerId)) {
            Logger.e("Failed to find offer id for submit feedback");
        } else {
            FeedbackRequest feedbackRequest = new FeedbackRequest();
            feedbackRequest.setReason(feedbackTypeDescription);
            feedbackRequest.setTag(feedbackTypeOption);
            feedbackRequest.setFunctionName(category);
            feedbackRequest.setOfferId(offerId);
            feedbackRequest.setType("0");
            // The task runs on the application context, and the close is scheduled right away
            // without waiting for the task's result.
            new SubmitFeedbackTask(context.getApplicationContext(), feedbackRequest).execute();
            scheduleClose(false);
        }
    }

    public void close(boolean redirectionExecuted) {
        scheduleClose(redirectionExecuted);
    }

    /**
     * Returns false when the popup view is absent, so a missing popup reads as hidden.
     */
    public boolean isInfoPopupVisible() {
        if (layout.getTellalinInfoPopupView() != null && layout.getTellalinInfoPopupView().getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each listener is wired only when its view exists in the layout. Dismissing the popup
     * re-tints the button and then routes through onTagClicked, which toggles the popup and hides
     * it if it is still visible.
     */
    public void setupListeners() {
        if (layout.getImgBtnTriggerInfoPopUp() != null) {
            layout.getImgBtnTriggerInfoPopUp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTagClicked(layout.getImgBtnTriggerInfoPopUp());
                }
            });
        }

        if (layout.getTellalinInfoPopupView() != null) {
            layout.getTellalinInfoPopupView().setOnReportSubmitListener(new InfoPopupView.ReportSubmitListener() {
                @Override
                public void onDismiss() {
                    int c = Color.parseColor("#50ffffff");
                    layout.getImgBtnTriggerInfoPopUp().setColorFilter(c);
                    onTagClicked(layout.getImgBtnTriggerInfoPopUp());
                }

                @Override
                public void onReportSubmit(String feedbackReasonType, String feedbackReasonDesc, String feedbackCategory) {
                    submitFeedback(feedbackReasonType, feedbackReasonDesc, feedbackCategory);
                }
            });
        }
    }

    private class JavascriptBridge {
        Context context;

        JavascriptBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void closeInterstitial() {
            Logger.i(" VPAIDActivity Closed");
            close(false);
        }

        @JavascriptInterface
        public void gratifyInterstitial() {
            Logger.i(" VPAIDActivity gratify");
            // A reward is granted only when the ad config is rewarded and the campaign has
            // gratification trackers. In that case the listener is told first and the
            // gratification trackers fire after. No flag is kept, so a second call grants again.
            if (adConfig.isRewarded) {
                Logger.i("Interstitial is incentivised!");

                if (Validator.hasTrackers(TellalinEvents.VIDEO_EVENT_GRATIFICATION, adCampaign)) {
                    Logger.i("finally, Interstitial vc is " + adCampaign.getVc() + "! notify user...");
                    // reward the user

                    listener.onRewardGranted();

                    fireEvent(TellalinEvents.VIDEO_EVENT_GRATIFICATION);

                } else {
                    Logger.i("Not gratifying to user as there is no tracker. vc is " + adCampaign.getVc());
                }
            } else {
                Logger.i("Interstitial is not incentivised!");
            }
        }
    }
}
