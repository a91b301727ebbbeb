/*
 * Keeps two maps keyed by AdConfig: callbacks of cachings still in flight, and campaigns ready to
 * show. cacheAd registers the callback and starts the request. The parse, download and
 * offer-record steps end in cachingCompleted or cachingFailed, which remove that callback. A
 * campaign is stored only if its callback was still registered. Timeout and close remove the
 * callback, so a late answer is dropped. initNetwork must run first, since nearly every method
 * reads context and adNetworkInfo.
 */
package com.tellalin.sdk.adnetworks;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.DownloadType;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.AttachmentDownloader;
import com.tellalin.sdk.net.NetworkTask;
import com.tellalin.sdk.net.RequestMethodType;
import com.tellalin.sdk.parser.CampaignParser;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.utils.OfferDatabase;
import com.tellalin.sdk.utils.RequestTokens;
import com.tellalin.sdk.utils.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The S2S network: asks its request URL (filled with the config's tokens) for a campaign, parses
 * the JSON or VAST answer, downloads the campaign's video into the video cache folder and records
 * the offer, then holds the campaign for its ad config until that config's slot is cleared. Shows
 * it full screen in TellalinAdActivity, or hands it out for an out-stream container.
 */
public class UrlCheckAdNetwork extends AdNetwork {

    /**
     * responseFormat of a network that answers in VAST; every other value means JSON.
     */
    private static final int RESPONSE_FORMAT_VAST = 1;

    /**
     * Filled only by cachingCompleted and emptied only by adClosed, so a campaign stays held after
     * showing until its slot is cleared.
     */
    private final Map<AdConfig, AdCampaign> campaigns = new ConcurrentHashMap<AdConfig, AdCampaign>();

    // caching callbacks still waiting for their answer; a timed-out config is removed
    private final Map<AdConfig, Callbacks.WithSuccessAndFailure<Double, String>> pendingCaching =
            new ConcurrentHashMap<AdConfig, Callbacks.WithSuccessAndFailure<Double, String>>();

    /**
     * Whether one of the campaigns held here plays from this form URL, so its cached files are
     * still needed.
     */
    public boolean isUrlAccepted(String url) {
        for (AdCampaign campaign : campaigns.values()) {
            if (url != null && campaign.getCampaignFormUrl() != null
                    && url.trim().equalsIgnoreCase(campaign.getCampaignFormUrl().trim())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isInitialised() {
        return adNetworkInfo != null;
    }

    @Override
    public boolean supportsAdConfig(AdConfig adConfig) {
        // The format is checked first: a VIDEO (1) network refuses a BANNER (2) config whatever
        // its incent flags.
        if (adNetworkInfo.getAdFormat() != adConfig.adFormat) {
            return false;
        }
        // The flag must be exactly 1, so an unset flag (0) refuses the config.
        return adConfig.isRewarded ? adNetworkInfo.getIsIncent() == 1 : adNetworkInfo.getIsNonIncent() == 1;
    }

    @Override
    public boolean verifyCampaignForAdConfig(AdConfig adConfig, boolean checkCachedFile) {
        AdCampaign campaign = campaigns.get(adConfig);
        if (campaign == null) {
            return false;
        }
        // A campaign without a form url has no file to check and counts as ready.
        if (checkCachedFile && StringUtils.isValidString(campaign.getCampaignFormUrl())) {
            return CacheFileUtils.isVideoCached(context, campaign, adNetworkInfo);
        }
        return true;
    }

    @Override
    public boolean isAdCached(AdConfig adConfig) {
        // Unlike showing, caching status always demands the file on disk.
        return verifyCampaignForAdConfig(adConfig, true);
    }

    @Override
    public double getAdVC(AdConfig adConfig) {
        AdCampaign campaign = campaigns.get(adConfig);
        return campaign != null ? campaign.getVc() : 0d;
    }

    @Override
    public void cacheAd(AdConfig adConfig, Callbacks.WithSuccessAndFailure<Double, String> callback) {
        Logger.i(adNetworkInfo.getName() + " caching " + adConfig.toStringForLog());
        // The callback is registered before the request starts so the answer can find it. A second
        // cacheAd for the same config replaces the earlier callback, which is then never called,
        // and the first answer to arrive goes to the newer one.
        pendingCaching.put(adConfig, callback);
        new CampaignRequest(adConfig).execute();
    }

    @Override
    public void showAd(AdConfig adConfig, Callbacks.WithOnlyFailure<String> callback) {
        final AdCampaign campaign = campaigns.get(adConfig);
        if (campaign == null) {
            callback.onFailure("no campaign cached on " + adNetworkInfo.getName());
            return;
        }
        Intent intent = new Intent(context, TellalinAdActivity.class);
        intent.putExtra("AD_CAMPAIGN", campaign);
        intent.putExtra("AD_CONFIG", adConfig);
        intent.putExtra("AD_NETWORK_INFO", adNetworkInfo);
        // Android refuses to start an activity from a non-Activity context without
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // The database write runs off the calling thread. The campaign stays in campaigns until
        // adClosed.
        StringUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                OfferDatabase.markOfferUsed(context, campaign);
            }
        });
    }

    @Override
    public void showAdInContainer(final AdConfig adConfig, final Callbacks.WithSuccessAndFailure<AdCampaign, String> callback) {
        AdCampaign campaign = campaigns.get(adConfig);
        if (campaign != null) {
            callback.onSuccess(campaign);
            return;
        }
        // With nothing held, the ad is cached first. On success the campaign is read back from the
        // map, which cachingCompleted fills before it calls onSuccess.
        cacheAd(adConfig, new Callbacks.WithSuccessAndFailure<Double, String>() {
            @Override
            public void onSuccess(Double vc) {
                callback.onSuccess(campaigns.get(adConfig));
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }
        });
    }

    @Override
    public void notifyCachingTimeout(AdConfig adConfig) {
        Logger.i(adNetworkInfo.getName() + " caching timed out for " + adConfig.toStringForLog());
        // Without its callback, a later cachingCompleted drops the campaign and a later
        // cachingFailed stays silent.
        pendingCaching.remove(adConfig);
    }

    @Override
    public void adClosed(AdConfig adConfig) {
        // Clearing both maps also drops the answer of a caching still running for this config.
        pendingCaching.remove(adConfig);
        campaigns.remove(adConfig);
    }

    @Override
    public void onBackPressed() {
        // The ad runs in TellalinAdActivity, which handles back itself.
        Logger.i(adNetworkInfo.getName() + " back pressed");
    }

    /**
     * After the campaign is parsed: a campaign with a video gets it from the cache or downloads
     * it, every other one is ready at once.
     */
    private void onCampaignParsed(final AdConfig adConfig, final AdCampaign campaign) {
        final String videoUrl = campaign.getCampaignFormUrl();
        if (!StringUtils.isValidString(videoUrl)) {
            cachingCompleted(adConfig, campaign);
            return;
        }
        // A video already on disk skips the download, but the offer is still recorded and the
        // cache trimmed.
        if (CacheFileUtils.isFileCached(context, videoUrl, adNetworkInfo.getName())) {
            recordOffer(adConfig, campaign, CacheFileUtils.getCachedFileFullPath(context, videoUrl, adNetworkInfo.getName()));
            return;
        }
        String dirName = CacheFileUtils.getVideoFolderName(AdManager.getInstance().getApplicationId());
        String fileName = CacheFileUtils.buildCacheFileName(videoUrl, adNetworkInfo.getName());
        new AttachmentDownloader(context, videoUrl, fileName, dirName, new AttachmentDownloader.DownloadListener() {
            @Override
            public void onProgress(double progress) {
            }

            @Override
            public void onError(Object error) {
                // Error and path arrive as Object and are cast to String. A non-String value would
                // throw here.
                cachingFailed(adConfig, (String) error);
            }

            @Override
            public void onComplete(Object filePath) {
                recordOffer(adConfig, campaign, (String) filePath);
            }
        }).execute();
    }

    /**
     * Records the offer's video in the offer table, trims the cache to its limit, then completes.
     * A failed record is only logged, since the video itself is in place.
     */
    private void recordOffer(final AdConfig adConfig, final AdCampaign campaign, final String localPath) {
        // The database and file work run in the background. Completion is posted back to the main
        // looper so caching callbacks run on the main thread.
        StringUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    OfferDatabase.insertOrUpdateOffer(context, campaign.getOfferId(),
                            Integer.toString(Store.getInstance(context).getVideoCacheTtl()),
                            campaign.getCampaignFormUrl().trim(), localPath, DownloadType.VIDEO_DOWNLOAD);
                } catch (TellalinException e) {
                    Logger.printStackTrace("Could not record offer " + campaign.getOfferId(), e);
                }
                // Trimming runs even when recording failed.
                StringUtils.deleteExtraCachedCampaigns(context, campaign, adNetworkInfo);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cachingCompleted(adConfig, campaign);
                    }
                });
            }
        });
    }

    private void cachingCompleted(AdConfig adConfig, AdCampaign campaign) {
        // Removing the callback decides the race: whichever of completion, failure, timeout or
        // close takes it first wins, and the rest find null.
        Callbacks.WithSuccessAndFailure<Double, String> callback = pendingCaching.remove(adConfig);
        if (callback == null) {
            Logger.i(adNetworkInfo.getName() + " campaign arrived after its caching ended, dropped");
            return;
        }
        // The campaign is stored only when a caller still waits, so a dropped answer leaves
        // nothing held.
        campaigns.put(adConfig, campaign);
        callback.onSuccess((double) campaign.getVc());
    }

    private void cachingFailed(AdConfig adConfig, String message) {
        Callbacks.WithSuccessAndFailure<Double, String> callback = pendingCaching.remove(adConfig);
        // A failure after timeout or close is ignored.
        if (callback != null) {
            callback.onFailure(message);
        }
    }

    /**
     * Requests a campaign for one config and parses the answer in the background.
     */
    private class CampaignRequest extends NetworkTask<Void, Void, AdCampaign> {

        private final AdConfig adConfig;

        CampaignRequest(AdConfig adConfig) {
            super(UrlCheckAdNetwork.this.context);
            this.adConfig = adConfig;
        }

        @Override
        protected String getUrl() {
            // Tokens are filled when the request is built, from the config passed to cacheAd.
            return RequestTokens.fillConfigTokens(context, adNetworkInfo.getRequestUrl(), adConfig);
        }

        @Override
        protected RequestMethodType getRequestMethod() {
            return RequestMethodType.GET;
        }

        @Override
        protected String getName() {
            return adNetworkInfo.getName() + " campaign request";
        }

        @Override
        protected AdCampaign handleResponse(String response) {
            // A null here makes onPostExecute report cachingFailed with the task's current error.
            if (response == null) {
                return null;
            }
            try {
                // Only responseFormat 1 parses as VAST; 0 or any other value takes the JSON
                // parser.
                if (adNetworkInfo.getResponseFormat() == RESPONSE_FORMAT_VAST) {
                    return CampaignParser.parseVastResponse(response, context, adNetworkInfo, adConfig);
                }
                return CampaignParser.parseResponse(response, context, adNetworkInfo, adConfig);
            } catch (Exception e) {
                Logger.printStackTrace("Could not parse campaign", e);
                // The exception message becomes the failure reason given to the caching callback.
                error = e.getMessage();
                return null;
            }
        }

        @Override
        protected void onPostExecute(AdCampaign campaign) {
            super.onPostExecute(campaign);
            if (campaign != null) {
                onCampaignParsed(adConfig, campaign);
            } else {
                cachingFailed(adConfig, error);
            }
        }
    }
}
