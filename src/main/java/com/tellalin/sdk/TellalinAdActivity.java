package com.tellalin.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCampaignData;
import com.tellalin.sdk.models.adcampaign.Card;
import com.tellalin.sdk.userinterface.card.AdActionListener;
import com.tellalin.sdk.userinterface.view.video.CardFragment;
import com.tellalin.sdk.userinterface.view.video.ImageCardFragment;
import com.tellalin.sdk.userinterface.view.video.VideoAdFragment;
import com.tellalin.sdk.userinterface.view.video.VpaidAdFragment;
import com.tellalin.sdk.userinterface.view.video.VrVideoFragment;
import com.tellalin.sdk.userinterface.view.video.WebVideoAdFragment;
import com.tellalin.sdk.utils.CardUtils;
import com.tellalin.sdk.utils.Validator;

/**
 * Shows one full-screen ad, read from the Intent extras AD_CAMPAIGN, AD_CONFIG and AD_NETWORK_INFO.
 * A video runs start card, video, end card (each card only if the campaign has it), then the
 * activity closes; an interstitial, a VPAID ad and a web video are one screen each.
 */
public class TellalinAdActivity extends Activity {
    /**
     * A fixed id, so that replace swaps the current screen and onBackPressed can find it.
     */
    private static final int CONTAINER_ID = 1013;

    private AdCampaign adCampaign;
    private AdConfig adConfig;
    private AdNetworkInfo adNetworkInfo;
    // the interstitial viewer reports its own close to AdManager
    private boolean interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adCampaign = (AdCampaign) getIntent().getSerializableExtra("AD_CAMPAIGN");
        adConfig = (AdConfig) getIntent().getSerializableExtra("AD_CONFIG");
        adNetworkInfo = (AdNetworkInfo) getIntent().getSerializableExtra("AD_NETWORK_INFO");

        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        container.setBackgroundColor(Color.BLACK);
        setContentView(container);

        // The interstitial check comes first, so an interstitial creative wins over every video
        // form.
        interstitial = Validator.isUsableString(adCampaign.getInterstitialCreative(this));
        if (interstitial) {
            Bundle args = new Bundle();
            // An interstitial is neither a start card nor an MRAID card, so it never leads on to
            // the video.
            args.putBoolean("is_card_type_start", false);
            args.putBoolean("is_mraid_ad_type_card", false);
            showFragment(new CardFragment(), args);
        } else if (adCampaign instanceof AdCampaignData && ((AdCampaignData) adCampaign).getVastParser().isImaTracking()) {
            // The campaign parser tests the web video flag before VPAID, and so does this.
            showFragment(new WebVideoAdFragment(), getIntent().getExtras());
        } else if (adCampaign.isVPAIDAd()) {
            // No arguments, so VpaidAdFragment gets a null Bundle.
            showFragment(new VpaidAdFragment(), null);
        } else if (CardUtils.hasCard(adCampaign, 1)) {
            showCard(1);
        } else {
            showVideo();
        }
    }

    private void showFragment(Fragment fragment, Bundle args) {
        // args may be null, as it is for VPAID.
        fragment.setArguments(args);
        // Screens change from ad callbacks, which may come after the state is saved.
        getFragmentManager().beginTransaction().replace(CONTAINER_ID, fragment).commitAllowingStateLoss();
    }

    private void showVideo() {
        // A 360 video gets the VR player, and both players get the full Intent extras.
        showFragment(adCampaign.is360() ? new VrVideoFragment() : new VideoAdFragment(), getIntent().getExtras());
    }

    /**
     * Card type 1 is the start card and 2 the end card; an HTML card goes to CardFragment, an
     * image card to ImageCardFragment.
     */
    private void showCard(int cardType) {
        Bundle args = new Bundle();
        args.putBoolean("is_card_type_start", cardType == 1);
        // getCard must return a card, so call this only after CardUtils.hasCard is true for the
        // same type.
        if (Card.CREATIVE_TYPE_HTML == adCampaign.getCard(cardType).getCreativeType()) {
            args.putBoolean("is_mraid_ad_type_card", true);
            showFragment(new CardFragment(), args);
        } else {
            showFragment(new ImageCardFragment(), args);
        }
    }

    private void closeAd() {
        // The interstitial viewer reports its own close, so reporting here too would release the
        // slot and lock twice.
        if (!interstitial) {
            AdManager.getInstance().adClosed(adConfig, adNetworkInfo);
        }
        // Finished only after the close has been reported.
        finish();
    }

    /**
     * Back ends a video through its skip path and a VPAID ad through its skip; cards close
     * themselves. Nothing happens while the server disables back.
     */
    @Override
    public void onBackPressed() {
        // Only the value 1 disables back; any other value lets back through.
        if (Store.getInstance(this).getBackDisableFlag() == 1) {
            return;
        }
        Fragment fragment = getFragmentManager().findFragmentById(CONTAINER_ID);
        // Any other screen, such as a card, an interstitial or a web video, ignores back.
        if (fragment instanceof VideoAdFragment) {
            ((VideoAdFragment) fragment).skipAd();
        } else if (fragment instanceof VpaidAdFragment) {
            ((VpaidAdFragment) fragment).requestClose();
        }
    }

    public AdCampaign getAdData() {
        return adCampaign;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    /**
     * The name tag of the cached card images, which is the network's name.
     */
    public String getImageVariant() {
        return adNetworkInfo.getName();
    }

    /**
     * Analysis (showcase) of HTML creatives runs with the SDK's debug mode.
     */
    public boolean isAnalyserEnabled() {
        return Logger.getShouldLog();
    }

    /*******  Reports from the ad screens ********/

    public void onAdDisplayed(AdActionListener.AdType adType) {
        // Only the main ad's display is reported, not a card's, so the host hears onAdDisplayed
        // once.
        if (adType == AdActionListener.AdType.AD_TYPE_TELLALIN) {
            AdManager.getInstance().adDisplayed(adConfig, adNetworkInfo);
        }
    }

    public void onAdCompleted(AdActionListener.AdType adType) {
        // A null delegate sends the completion to the host listener as a full-screen ad.
        AdManager.getInstance().adCompleted(adConfig, adNetworkInfo, null);
    }

    public void onAdGratified(AdActionListener.AdType adType) {
        // The reward is the campaign's vc, which the host gets in onAdGratified.
        AdManager.getInstance().adGratified(adConfig, adNetworkInfo, adCampaign.getVc());
    }

    public void onAdSkipped(AdActionListener.AdType adType) {
        Logger.i("ad skipped: " + adConfig.toStringForLog());
    }

    /**
     * The screen that failed closes itself afterwards, which ends the ad.
     */
    public void onAdFailed(AdActionListener.AdType adType) {
        // No close is sent here, because the failed screen closes itself and that close releases
        // the slot.
        AdManager.getInstance().adFailedToShow(adConfig, "failed to play ad", adNetworkInfo);
    }

    /**
     * A start card leads to the video, the video to the end card when there is one; anything else
     * ends the ad.
     */
    public void onAdClosed(AdActionListener.AdType adType, boolean shouldVibrate) {
        // A start card leads on to the video rather than ending the ad.
        if (adType == AdActionListener.AdType.AD_TYPE_START_CARD) {
            showVideo();
        } else if (adType == AdActionListener.AdType.AD_TYPE_TELLALIN && CardUtils.hasCard(adCampaign, 2)) {
            showCard(2);
        } else {
            // An end card, an interstitial, VPAID, a web video or a video without an end card all
            // end the ad here.
            closeAd();
        }
    }
}
