package com.tellalin.sdk.adnetworks;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * One mediated ad network. The S2S network is UrlCheckAdNetwork; any other is loaded by class name
 * and needs a public no-arg constructor. initNetwork hands it its context and info once, then
 * AdCacheController and OsAdContainerManager drive it per ad config.
 */
public abstract class AdNetwork {

    /**
     * Both are null until initNetwork runs; UrlCheckAdNetwork counts itself initialised once
     * adNetworkInfo is set.
     */
    protected Context context;
    protected AdNetworkInfo adNetworkInfo;

    public void initNetwork(Context context, AdNetworkInfo adNetworkInfo) {
        this.context = context;
        this.adNetworkInfo = adNetworkInfo;
    }

    public AdNetworkInfo getAdNetworkInfo() {
        return adNetworkInfo;
    }

    public abstract boolean isInitialised();

    public abstract boolean supportsAdConfig(AdConfig adConfig);

    /**
     * Whether the ad held for the config is still fit to use; checkCachedFile also asks for its
     * media to be on disk (a shown ad may stream instead).
     */
    public abstract boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean checkCachedFile);

    public abstract boolean isAdCached(AdConfig adConfig);

    /**
     * The reward of the ad held for the config, 0 when there is none.
     */
    public abstract double getAdVC(AdConfig adConfig);

    /**
     * Success carries the cached ad's reward value, failure the reason.
     */
    public abstract void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback);

    /**
     * Only failure is reported; on success the ad is shown and nothing is called back.
     */
    public abstract void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback);

    /**
     * Success carries the campaign to play in the host's own container, failure the reason.
     */
    public abstract void showAdInContainer(AdConfig adConfig, Callbacks.WithSuccessAndFailure<AdCampaign, String> callback);

    /**
     * Caching for the config ran out of time: its pending answer must no longer be delivered.
     */
    public abstract void notifyCachingTimeout(AdConfig adConfig);

    /**
     * The config's slot was cleared (ad closed, failed or timed out): the ad held for it is spent.
     */
    public abstract void adClosed(AdConfig adConfig);

    public abstract void onBackPressed();
}
