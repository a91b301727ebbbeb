/*
 * Holds one campaign parsed from the ad server's JSON as plain fields, and answers the AdCampaign
 * getters straight from them. Private strings and the tracker map start empty rather than null, so
 * a value the parser never sets reads as empty, unless a setter is given null. The in-game
 * branding fields are public and are read and written directly, without accessors. Two setters
 * write vc, and whichever runs last decides getVc.
 */
package com.tellalin.sdk.models.adcampaign;

import android.content.Context;

import com.tellalin.vast.NumberParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A campaign from the ad server's JSON answer, filled in by CampaignParser.parseResponse.
 */
public class AdCampaignModel extends AdCampaign {
    // in-game branding
    public String imageUrl;
    /**
     * These public branding fields default to null, unlike the private strings below, which
     * default to "".
     */
    public String iconUrl;
    public String igaFUClickUrl;
    public String igaFUClickTracker1;
    public String igaFUClickTracker2;
    public int width;
    public int height;
    public int igaType;

    /**
     * Starting at "" lets getCampaignFormUrl, getOfferId and getOverlayUrl return empty text
     * instead of null before they are set.
     */
    private String campaignFormUrl = "";
    private String offerId = "";
    private String offerTitle = "";
    private String videoTime = "";
    private String overlayUrl = "";
    private float overlayDimensionRatio;
    private boolean is360Video;
    private String videoPlacementType = "";
    private String creativeFormat = "";
    private String gratificationInfo = "";
    private int gratificationTime;
    private String interstitialCreative = "";
    /**
     * Written by both setVc and setVcValue. For example, setVcValue("10.5") followed by setVc(2f)
     * leaves 2.0.
     */
    private float vc;
    private String webviewBaseUrl = "";
    private String viewabilityAction = "";
    private int bannerRefreshRate;
    private String skip = "";
    private String videoClickThrough = "";
    /**
     * setTrackers replaces this map object rather than copying entries into it, so getTrackers
     * then returns the caller's own map.
     */
    private Map<String, List<String>> trackers = new HashMap<>();
    private String hapticFeedback = "";
    private String gestureInfo = "";
    private boolean coppaEnabled;

    @Override
    public String getCampaignFormUrl() {
        return campaignFormUrl;
    }

    public void setCampaignFormUrl(String campaignFormUrl) {
        this.campaignFormUrl = campaignFormUrl;
    }

    @Override
    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setOfferTitle(String offerTitle) {
        this.offerTitle = offerTitle;
    }

    public void setVideoTime(String videoTime) {
        this.videoTime = videoTime;
    }

    @Override
    public String getOverlayUrl() {
        return overlayUrl;
    }

    public void setOverlayUrl(String overlayUrl) {
        this.overlayUrl = overlayUrl;
    }

    public void setOverlayDimensionRatio(float overlayDimensionRatio) {
        this.overlayDimensionRatio = overlayDimensionRatio;
    }

    @Override
    public boolean is360() {
        return is360Video;
    }

    public void set360Video(boolean is360Video) {
        this.is360Video = is360Video;
    }

    public void setVideoPlacementType(String videoPlacementType) {
        this.videoPlacementType = videoPlacementType;
    }

    public void setCreativeFormat(String creativeFormat) {
        this.creativeFormat = creativeFormat;
    }

    public void setGratificationInfo(String gratificationInfo) {
        this.gratificationInfo = gratificationInfo;
    }

    public void setGratificationTime(int gratificationTime) {
        this.gratificationTime = gratificationTime;
    }

    @Override
    public String getInterstitialCreative(Context context) {
        // The context is ignored, because the creative is already held as text.
        return interstitialCreative;
    }

    public void setInterstitialCreative(String interstitialCreative) {
        this.interstitialCreative = interstitialCreative;
    }

    @Override
    public float getVc() {
        return vc;
    }

    public void setVc(float vc) {
        this.vc = vc;
    }

    /**
     * The server's "vc" text, e.g. "10.5"; text that is not a number counts as 0.
     */
    public void setVcValue(String vcValue) {
        // The parsed double is narrowed to float, so a value such as "0.1" is stored as the
        // nearest float, not exactly.
        this.vc = (float) NumberParser.parseDoubleOr(vcValue, 0D);
    }

    @Override
    public String getInterstitialBaseUrl() {
        // The webviewBaseUrl field backs getInterstitialBaseUrl; the two are the same value under
        // different names.
        return webviewBaseUrl;
    }

    public void setWebviewBaseUrl(String webviewBaseUrl) {
        this.webviewBaseUrl = webviewBaseUrl;
    }

    public void setViewabilityAction(String viewabilityAction) {
        this.viewabilityAction = viewabilityAction;
    }

    /**
     * In milliseconds.
     */
    public void setBannerRefreshRate(int bannerRefreshRate) {
        this.bannerRefreshRate = bannerRefreshRate;
    }

    /**
     * Kept as the server's raw text; nothing here parses it.
     */
    public String getSkip() {
        return skip;
    }

    public void setSkip(String skip) {
        this.skip = skip;
    }

    @Override
    public String getVideoClickUrl() {
        // This value comes from setVideoClickThrough, whose name does not match the getter.
        return videoClickThrough;
    }

    public void setVideoClickThrough(String videoClickThrough) {
        this.videoClickThrough = videoClickThrough;
    }

    @Override
    public Map<String, List<String>> getTrackers() {
        return trackers;
    }

    public void setTrackers(Map<String, List<String>> trackers) {
        this.trackers = trackers;
    }

    @Override
    public String getHapticEffect() {
        // Returns whatever setHapticFeedback stored.
        return hapticFeedback;
    }

    public void setHapticFeedback(String hapticFeedback) {
        this.hapticFeedback = hapticFeedback;
    }

    @Override
    public String getGestureInfo() {
        return gestureInfo;
    }

    public void setGestureInfo(String gestureInfo) {
        this.gestureInfo = gestureInfo;
    }

    public void setCOPPAEnabled(boolean coppaEnabled) {
        this.coppaEnabled = coppaEnabled;
    }

    /**
     * VPAID ads come only from VAST.
     */
    @Override
    public boolean isVPAIDAd() {
        return false;
    }

    @Override
    public String getVPAIDMedia(Context context) {
        // A JSON campaign carries no VPAID page.
        return null;
    }

    @Override
    public String getResponse() {
        // There is no VAST document behind a JSON campaign, and the base contract marks that case
        // with null.
        return null;
    }
}
