/*
 * Shows a whole interstitial creative through the same controller and listener plumbing as
 * ImageCardViewer, but with campaign-level trackers, no card and no countdown. It loads the
 * campaign's creative directly, fires view and click trackers from the controller callbacks, and
 * tells AdManager when the ad is shown and when it is closed. Close requests, controller close
 * callbacks and the page's closeInterstitial call all go through closeAd, which also decides the
 * feedExchange flag the listener receives.
 */
package com.tellalin.sdk.userinterface.card;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.card.overlay.AdOverlay;
import com.tellalin.sdk.utils.Validator;

public class InterstitialViewer extends ImageCardViewer {

    public InterstitialViewer(Context context, AdActionListener listener, AdCampaign adCampaign) {
        // Uses the constructor that loads no card, then takes its trackers from the campaign
        // itself.
        super(context, listener, adCampaign);
        this.eventUrls = this.adCampaign.getTrackers();
    }

    @Override
    public void onAdLoaded() {
        fireEvent(TellalinEvents.VIDEO_EVENT_CREATIVE_VIEW);
    }

    @Override
    public void onAdShown() {
        // The controller calls this from mraidInterstitialShow once the layout reports the view
        // displayed.
        AdManager.getInstance().adDisplayed(adConfig, networkInfo);
    }

    @Override
    public void onAdClicked() {
        fireEvent(TellalinEvents.VIDEO_EVENT_VIEW_CLICK);
    }

    @Override
    public View createView() {
        // The audit id here always ends in _1, so offer "abc" gives "abc_1". Mode 2 makes the
        // controller handle the info button and stop Moat tracking on close.
        if (context instanceof TellalinAdActivity && ((TellalinAdActivity) context).isAnalyserEnabled()) {
            String cardId = this.adCampaign.getOfferId() + '_' + 1;
            mraidController = new MraidInterstitialController(context, true, true, cardId, 2);//Interstitial -> 2
        } else {
            mraidController = new MraidInterstitialController(context, true, 2);
        }
        mraidController.setListener(this);
        return mraidController.getView();
    }

    @Override
    public AdOverlay createJsInterface() {
        return new InterstitialJsInterface(context);
    }

    @Override
    public void loadContent() {
        // The campaign supplies the creative directly; there is no fetch branch and no catch here,
        // unlike the card viewer.
        String creative = this.adCampaign.getInterstitialCreative(context);
        mraidController.loadInterstitial(creative, this.adCampaign.getInterstitialBaseUrl(), this);
    }

    @Override
    public void onCloseRequested() {
        // A close request is the only path shown that passes true for feedExchange.
        closeAd(true);
    }

    @Override
    public void openIntent(String url) {
        mraidController.openCardAction(url, null);
    }

    @Override
    public void closeCard() {
        // Replaces the card close entirely, so no countdown is stopped and no card close trackers
        // fire.
        closeAd(false);
    }

    public void closeAd(final boolean feedExchange) {
        ((TellalinAdActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdManager.getInstance().adClosed(adConfig, networkInfo);
                fireEvent(TellalinEvents.VIDEO_EVENT_CLOSE);
                cardListener.onAdClosed(feedExchange);
                mraidController.pauseView();
            }
        });
        mraidController.stopListeners();
    }

    public class InterstitialJsInterface implements AdOverlay {
        Context context;

        InterstitialJsInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void closeInterstitial() {
            Logger.i(" TellalinInterstitialActivity Closed");
            // Called by the page on the bridge thread; closeAd handles the switch to the UI
            // thread.
            closeAd(false);
        }

        @JavascriptInterface
        public void gratifyInterstitial() {
            Logger.i(" TellalinInterstitialActivity gratify");
            // The reward is given only when the config is rewarded and the campaign has
            // gratification trackers. In every case the web view is paused afterwards.
            if (adConfig.isRewarded) {
                Logger.i("Interstitial is incentivised!");
                if (Validator.hasTrackers(TellalinEvents.VIDEO_EVENT_GRATIFICATION, adCampaign)) {
                    Logger.i("finally, Interstitial vc is "
                            + adCampaign.getVc()
                            + "! notify user...");
                    fireEvent(TellalinEvents.VIDEO_EVENT_GRATIFICATION);
                    cardListener.onRewardEarned();
                } else {
                    Logger.i("Not gratifying to user as there is no tracker. vc is "
                            + adCampaign.getVc());
                }
            } else {
                Logger.i("Interstitial is not incentivised!");
            }
            mraidController.pauseView();
        }
    }

}
