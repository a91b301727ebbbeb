package com.tellalin.sdk.models.adcampaign;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.vast.VastBuilder;
import com.tellalin.vast.VastParser;

import java.util.List;
import java.util.Map;

/**
 * A campaign from a parsed VAST. Its values are read from the parser, which keeps what the whole
 * wrapper chain carried.
 */
public class AdCampaignData extends AdCampaign {
    /**
     * Must be set before any getter below is called; each reads it without a null check.
     */
    private VastParser vastParser;

    public VastParser getVastParser() {
        return vastParser;
    }

    public void setVastParser(VastParser vastParser) {
        this.vastParser = vastParser;
    }

    @Override
    public String getOfferId() {
        return vastParser.getAdId();
    }

    /**
     * The first media file's url, or "" when the VAST has no media file.
     */
    @Override
    public String getCampaignFormUrl() {
        List<VastParser.MediaFile> mediaFiles = vastParser.getMediaFiles();
        // Only the first media file is used, even when the VAST lists several renditions.
        return mediaFiles.isEmpty() ? "" : mediaFiles.get(0).getUrl();
    }

    @Override
    public Map<String, List<String>> getTrackers() {
        return vastParser.getTrackers();
    }

    @Override
    public String getOverlayUrl() {
        return vastParser.getAdOverlayUrl();
    }

    @Override
    public boolean is360() {
        return vastParser.is360Video();
    }

    @Override
    public boolean isVPAIDAd() {
        return vastParser.isJsVpaid();
    }

    @Override
    public float getVc() {
        // Narrowed to float as getVc requires; precision beyond float is lost.
        return (float) vastParser.getVideoCost();
    }

    @Override
    public String getGestureInfo() {
        return vastParser.getGestureInfo();
    }

    @Override
    public String getHapticEffect() {
        return vastParser.getHapticFeedback();
    }

    @Override
    public String getVideoClickUrl() {
        return vastParser.getClickThrough();
    }

    @Override
    public String getInterstitialBaseUrl() {
        return vastParser.getWebViewBaseUrl();
    }

    /**
     * A VAST campaign has no interstitial creative.
     */
    @Override
    public String getInterstitialCreative(Context context) {
        return null;
    }

    /**
     * The video player page, over https, with its own close button (it calls the "Android" bridge)
     * and the stored VPAID background image as poster; without a stored image the page's default
     * poster is used.
     */
    @Override
    public String getVPAIDMedia(Context context) {
        String backgroundImage = Store.getInstance(context).getVpaidBackgroundImage();
        // An empty or invalid stored image goes in as null so the page keeps its own poster.
        return vastParser.getHtml(true, true, StringUtils.isValidString(backgroundImage) ? backgroundImage : null);
    }

    /**
     * The parsed VAST written back as one inline document, or null when that fails.
     */
    @Override
    public String getResponse() {
        try {
            // A new builder on every call, so each call rebuilds the document from the parser's
            // current state.
            VastBuilder vastBuilder = new VastBuilder();
            vastBuilder.build(vastParser);
            return vastBuilder.toXmlString();
        } catch (Exception e) {
            // Any failure, not only XML errors, reaches the caller as null.
            Logger.printStackTrace("Could not build the VAST response", e);
            return null;
        }
    }
}
