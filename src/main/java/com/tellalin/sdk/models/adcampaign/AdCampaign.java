package com.tellalin.sdk.models.adcampaign;

import android.content.Context;

import com.tellalin.sdk.analytics.partners.NielsenData;
import com.tellalin.sdk.models.CampaignTrackers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A campaign ready to be cached and shown. AdCampaignModel is built from the ad server's JSON,
 * AdCampaignData and AdCampaignVast from a parsed VAST; each answers the getters below from its own
 * source. Cards, extra actions, Moat and Nielsen data are held here for all of them.
 */
public abstract class AdCampaign implements Serializable {
    /**
     * Final: cards are added to this list in place and it is never replaced.
     */
    private final List<Card> cards = new ArrayList<>();
    /**
     * Unlike cards, this list can be replaced through the setter.
     */
    private List<CampaignTrackers> videoExtraActions = new ArrayList<>();
    /**
     * Empty string, not null, until a partner id is set.
     */
    private String moatPartnerId = "";
    /**
     * Empty map by default, so lookups need no null check before setMoatAdIds.
     */
    private Map<String, String> moatAdIds = new HashMap<>();
    /**
     * Null until setNielsenData is called.
     */
    private NielsenData nielsenData;

    public abstract String getOfferId();

    /**
     * Url of the video to cache and play.
     */
    public abstract String getCampaignFormUrl();

    /**
     * Tracker urls by event name.
     */
    public abstract Map<String, List<String>> getTrackers();

    public abstract String getOverlayUrl();

    public abstract boolean is360();

    public abstract boolean isVPAIDAd();

    /**
     * Virtual currency given for the ad.
     */
    public abstract float getVc();

    public abstract String getGestureInfo();

    public abstract String getHapticEffect();

    public abstract String getVideoClickUrl();

    /**
     * Base url for the web views that show this campaign's HTML.
     */
    public abstract String getInterstitialBaseUrl();

    public abstract String getInterstitialCreative(Context context);

    /**
     * The page that plays the VPAID ad.
     */
    public abstract String getVPAIDMedia(Context context);

    /**
     * The VAST document handed to the web video player, or null when there is none.
     */
    public abstract String getResponse();

    public List<Card> getCards() {
        return cards;
    }

    /**
     * The first card of the given type (1 start card, 2 end card), or null.
     */
    public Card getCard(int cardType) {
        // Returns the first match in list order, so a later card of the same type is never
        // returned; type 0 matches cards whose type was never set.
        for (Card card : cards) {
            if (card.getCardType() == cardType) {
                return card;
            }
        }
        // Also null for an empty card list.
        return null;
    }

    public List<CampaignTrackers> getVideoExtraActions() {
        return videoExtraActions;
    }

    public void setVideoExtraActions(List<CampaignTrackers> videoExtraActions) {
        this.videoExtraActions = videoExtraActions;
    }

    public String getMoatPartnerId() {
        return moatPartnerId;
    }

    public void setMoatPartnerId(String moatPartnerId) {
        this.moatPartnerId = moatPartnerId;
    }

    public Map<String, String> getMoatAdIds() {
        return moatAdIds;
    }

    public void setMoatAdIds(Map<String, String> moatAdIds) {
        this.moatAdIds = moatAdIds;
    }

    public void setNielsenData(NielsenData nielsenData) {
        this.nielsenData = nielsenData;
    }
}
