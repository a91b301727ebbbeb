package com.tellalin;

import android.app.Activity;
import android.view.ViewGroup;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;

/**
 * The host app's entry to the SDK. Every call is handed to AdManager; the listener hears the
 * results on the main thread.
 */
public class TellalinAds {

    /**
     * Each call comes through AdManager's main-thread handler, so a host may touch its views in
     * it.
     */
    public interface TellalinAdsListener {
        void onSdkStarted();

        void onSdkStartFailed(String message);

        void onAdCached(AdConfig adConfig, double vc);

        void onAdCachingFailed(AdConfig adConfig, String message);

        void onAdDisplayed(AdConfig adConfig);

        void onAdCompleted(AdConfig adConfig);

        void onAdClosed(AdConfig adConfig);

        void onAdFailedToShow(AdConfig adConfig, String message);

        /**
         * Only for rewarded placements; vc is the campaign's reward.
         */
        void onAdGratified(AdConfig adConfig, double vc);
    }

    /**
     * Reads the app id and security key from the manifest's TellalinConfig and asks the server for
     * the ad networks; the listener hears onSdkStarted or onSdkStartFailed.
     */
    public static void start(Activity activity, TellalinAdsListener listener) {
        // Until onSdkStarted the SDK holds no networks, so ad calls made before then get an empty
        // network list.
        AdManager.getInstance().start(activity, listener);
    }

    public static void cacheAd(AdConfig adConfig) {
        // The result comes back as onAdCached or onAdCachingFailed.
        AdManager.getInstance().cacheAd(adConfig);
    }

    public static boolean isAdCached(AdConfig adConfig) {
        return AdManager.getInstance().isAdCached(adConfig);
    }

    public static void showAd(AdConfig adConfig) {
        // The ad ends with onAdClosed; a failure on screen gives onAdFailedToShow first.
        AdManager.getInstance().showAd(adConfig);
    }

    /**
     * Out-stream video inside the host's own views.
     */
    public static class OSAds {

        /**
         * Used instead of TellalinAdsListener for out-stream ads, and also called on the main
         * thread.
         */
        public interface OSAdsDelegate {
            void onAdReady(AdConfig adConfig);

            void onAdCompleted(AdConfig adConfig);

            void onAdClosed(AdConfig adConfig);

            void onAdFailed(AdConfig adConfig, String message);
        }

        /**
         * The container is a ListView (the player goes in at row index), a WebView or any other
         * ViewGroup.
         */
        public static void loadAdInContainer(Activity activity, AdConfig adConfig, ViewGroup container, int index, OSAdsDelegate delegate) {
            // The delegate is kept per placement until the ad closes; a second load with an equal
            // config replaces the first delegate.
            AdManager.getInstance().loadAdInContainer(activity, adConfig, container, index, delegate);
        }
    }
}
