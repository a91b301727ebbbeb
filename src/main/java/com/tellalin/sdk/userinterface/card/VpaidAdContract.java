package com.tellalin.sdk.userinterface.card;

/**
 * Contract between VpaidInterstitialPresenter and the screen showing the VPAID web view.
 */
public interface VpaidAdContract {

    interface AdEventListener {

        void loadHtml(String data);

        /**
         * Same as loadHtml, but with a base URL that relative references in the HTML resolve
         * against.
         */
        void loadHtmlWithBaseUrl(String baseUrl, String data);

        void onAdReady();

        void onAdStarted();

        void onAdPaused();

        void onAdResumed();

        void onAdSkipped();

        /**
         * The user earned the reward of a rewarded ad.
         */
        void onRewardGranted();

        void onAdClosed(boolean redirectionExecuted);

        /**
         * Frees the web view once the ad is over.
         */
        void release();
    }
}
