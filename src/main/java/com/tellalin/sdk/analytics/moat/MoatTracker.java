/*
 * Wraps the Moat analytics library for video, web view and banner ads, and does nothing unless
 * initialization succeeded and set moatEnabled. Initialization first checks by reflection that the
 * Moat, support-v4 ContextCompat and Play Services advertising-id classes exist, then starts Moat
 * with the assigned activity's application. Video tracking needs the calls in order:
 * prepareVideoTracking builds the tracker, startVideoTracking sets videoTracking, and
 * dispatchVideoEvent and setVideoMuted act until stopVideoTracking clears it. The web view tracker
 * lives in a field, while banner trackers are returned to the caller, who passes them back to
 * start and stop them. Each Moat call catches Throwable, so library failures are only logged.
 */
package com.tellalin.sdk.analytics.moat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import com.moat.analytics.mobile.pokk.MoatAdEvent;
import com.moat.analytics.mobile.pokk.MoatAdEventType;
import com.moat.analytics.mobile.pokk.MoatAnalytics;
import com.moat.analytics.mobile.pokk.MoatFactory;
import com.moat.analytics.mobile.pokk.MoatOptions;
import com.moat.analytics.mobile.pokk.ReactiveVideoTracker;
import com.moat.analytics.mobile.pokk.ReactiveVideoTrackerPlugin;
import com.moat.analytics.mobile.pokk.TrackerListener;
import com.moat.analytics.mobile.pokk.VideoTrackerListener;
import com.moat.analytics.mobile.pokk.WebAdTracker;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.utils.StringUtils;

/**
 * Moat Analytics SDK wrapper class
 */

public class MoatTracker {
    /**
     * Set true only after Moat has started and the factory was created; every public method checks
     * it first, so after a failed init the tracker does nothing.
     */
    public boolean moatEnabled = false;

    private MoatFactory moatFactory;
    /**
     * True between a successful trackVideoAd and a fully successful stopVideoTracking; it gates
     * events and volume changes and blocks preparing or starting a second video session.
     */
    private boolean videoTracking;
    private ReactiveVideoTracker videoTracker;
    private WebAdTracker webAdTracker;

    public MoatTracker(@NonNull AdCampaign campaignData) {
        initMoat(campaignData);
    }

    private void initMoat(AdCampaign campaignData) {

        try {
            // A null campaign, any missing dependency class, or a partner id that fails
            // isValidString leaves moatEnabled false.
            if (campaignData != null && checkMoatAvailable() && StringUtils.isValidString(campaignData.getMoatPartnerId())) {
                Logger.i("Moat Initializing with partner Id " + campaignData.getMoatPartnerId());
                MoatOptions moatOptions = new MoatOptions();
                // Moat's own logging follows the SDK's logging setting.
                moatOptions.loggingEnabled = Logger.getShouldLog();


                // Any throw here, including one from looking up the assigned activity, is caught
                // below and leaves moatEnabled false.
                MoatAnalytics.getInstance().start(moatOptions,
                        AdManager.getInstance().getAssignedActivity().getApplication());
                // The factory is used only by methods that require moatEnabled, which is set on
                // the next line, so those methods never see it unset.
                moatFactory = MoatFactory.create();
                moatEnabled = true;
            }
        } catch (Throwable e) {
            //ignore moat failure
            Logger.printStackTrace("Moat Tracker Init Failed", e);
        }
    }

    /**
     * Returns false at the first missing group and logs which one it was; catching Throwable also
     * covers class-loading errors, not just ClassNotFoundException.
     */
    private boolean checkMoatAvailable() {

        //check MOAT SDK Availability
        try {

            Class.forName("com.moat.analytics.mobile.pokk.MoatFactory");
            Class.forName("com.moat.analytics.mobile.pokk.ReactiveVideoTracker");
            Class.forName("com.moat.analytics.mobile.pokk.WebAdTracker");
            Class.forName("com.moat.analytics.mobile.pokk.ReactiveVideoTrackerPlugin");
            Class.forName("com.moat.analytics.mobile.pokk.MoatAnalytics");
            Class.forName("com.moat.analytics.mobile.pokk.MoatOptions");
            Class.forName("com.moat.analytics.mobile.pokk.MoatAdEvent");
            Class.forName("com.moat.analytics.mobile.pokk.MoatAdEventType");

        } catch (Throwable e) {
            Logger.e("MOAT SDK Not Available !");
            return false;
        }

        //check V4
        try {
            Class contextCompat = Class.forName("android.support.v4.content.ContextCompat");
            if (contextCompat != null) {
                // getDeclaredMethod throws NoSuchMethodException when the class exists without
                // this method, and that case also counts as unavailable.
                contextCompat.getDeclaredMethod("checkSelfPermission", Context.class, String.class);
            }
        } catch (Throwable e) {
            Logger.e("MOAT SDK dependent v4 SDK Not Available !");
            return false;
        }

        // check play services
        try {
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (Throwable e) {
            Logger.e("MOAT SDK dependent play services Not Available !");
            return false;
        }

        return true;
    }

    /**
     * Stop Video Tracking
     */
    public void stopVideoTracking() {

        if (moatEnabled && videoTracking) {
            Logger.i("Moat VideoAd stopTracking");
            try {
                // videoTracking is reset only after all three calls succeed; if one throws, the
                // flag stays true and a later stop tries again.
                videoTracker.removeListener();
                videoTracker.removeVideoListener();
                videoTracker.stopTracking();
                videoTracking = false;
            } catch (Throwable t) {
                Logger.printStackTrace("Moat stopTracking Failed", t);
            }
        }
    }

    public void startVideoTracking(Context context, View videoAdView, AdCampaign campaignData,
                                   int videoDuration) {

        // Needs a tracker from prepareVideoTracking and no session already running; otherwise the
        // call is ignored.
        if (campaignData != null && moatEnabled && StringUtils.isValidString(campaignData.getMoatPartnerId()) && !videoTracking && videoTracker != null) {
            try {
                videoTracker.setListener(new TrackerListener() {
                    @Override
                    public void onTrackingStarted(String moatStartedMsg) {

                        Logger.i("Moat VideoAd onTrackingStarted: " + moatStartedMsg);
                    }

                    @Override
                    public void onTrackingFailedToStart(String moatFailedMsg) {

                        Logger.i("Moat VideoAd onTrackingFailedToStart: " + moatFailedMsg);
                    }

                    @Override
                    public void onTrackingStopped(String moatStoppedMsg) {

                        Logger.i("Moat VideoAd onTrackingStopped: " + moatStoppedMsg);
                    }
                });

                // videoTracking takes the library's result, so a false return keeps
                // dispatchVideoEvent, setVideoMuted and stopVideoTracking inactive; a throw leaves
                // the flag false as well.
                videoTracking = videoTracker.trackVideoAd(campaignData.getMoatAdIds(), videoDuration,
                        videoAdView);

                //Video Listener
                videoTracker.setVideoListener(new VideoTrackerListener() {
                    @Override
                    public void onVideoEventReported(MoatAdEventType moatVideoEvtType) {

                        // Null event types are skipped so that toString is never called on null.
                        if (moatVideoEvtType != null) {
                            Logger.i("Moat VideoAd onVideoEventReported: " + moatVideoEvtType.toString());
                        }
                    }
                });

                Logger.d("Moat VideoAd Tracking : " + videoTracking);

            } catch (Throwable e) {
                //ignore moat failure
                Logger.printStackTrace("Moat VideoAd Tracker Failed", e);
            }
        }
    }

    /**
     * Dispatch Various Video Event
     */
    public void dispatchVideoEvent(final Context context, AnalyticsEvent videoEvt, int adVolume) {

        if (moatEnabled && videoTracking) {
            MoatAdEvent adEvent = null;
            // Each supported AnalyticsEvent maps to the Moat event type of the same name and
            // carries adVolume; any other constant leaves adEvent null, so nothing is sent.
            switch (videoEvt) {
                case AD_EVT_FIRST_QUARTILE:
                    adEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_FIRST_QUARTILE, adVolume);
                    break;
                case AD_EVT_MID_POINT:
                    adEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_MID_POINT, adVolume);
                    break;
                case AD_EVT_THIRD_QUARTILE:
                    adEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_THIRD_QUARTILE, adVolume);
                    break;
                case AD_EVT_COMPLETE:
                    adEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_COMPLETE, adVolume);
                    break;
                case AD_EVT_PAUSED:
                    adEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_PAUSED, adVolume);
                    break;
                case AD_EVT_PLAYING:
                    adEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_PLAYING, adVolume);
                    break;
                case AD_EVT_START:
                    adEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_START, adVolume);
                    break;
                case AD_EVT_STOPPED:
                    adEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_STOPPED, adVolume);
                    break;
                case AD_EVT_SKIPPED:
                    adEvent = new MoatAdEvent(MoatAdEventType.AD_EVT_SKIPPED, adVolume);
                    break;
            }

            if (adEvent != null) {
                Logger.i("Moat VideoAd dispatchEvent " + videoEvt);
                // adEvent is reassigned in the switch, so it is not effectively final and must be
                // copied before the anonymous Runnable can capture it.
                final MoatAdEvent finalAdEvent = adEvent;
                // The context must be a TellalinAdActivity for the cast. Any other context throws
                // ClassCastException, which is caught and logged, so the event is lost. A null
                // context drops the event silently.
                if (context != null) {
                    try {
                        ((TellalinAdActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Runs later on the activity's UI thread and reads the
                                    // videoTracker field at that time, not at the time the event
                                    // was queued.
                                    videoTracker.dispatchEvent(finalAdEvent);
                                } catch (Throwable e) {
                                    //ignore moat failure
                                    Logger.printStackTrace("Moat dispatchEvent Failed", e);
                                }
                            }
                        });

                    } catch (Throwable t) {
                        Logger.printStackTrace("Moat dispatchEvent Failed", t);
                    }
                }
            }
        }
    }

    /**
     * Replaces any earlier webAdTracker without stopping it; a campaign without a partner id
     * leaves none. Tracking begins only in startWebViewTracking.
     */
    public void createWebViewTracker(final WebView webView, AdCampaign campaignData) {
        // Cleared first so that when Moat is off, the partner id is invalid or creation fails,
        // startWebViewTracking and stopWebViewTracking find no tracker and do nothing.
        webAdTracker = null;

        if (moatEnabled && StringUtils.isValidString(campaignData.getMoatPartnerId())) {
            try {
                Logger.i("Moat WebViewAd Event");

                webAdTracker = moatFactory.createWebAdTracker(webView);
                webAdTracker.setListener(new TrackerListener() {
                    @Override
                    public void onTrackingStarted(String moatStartedMsg) {

                        Logger.i("Moat WebViewAd onTrackingStarted: " + moatStartedMsg);
                    }

                    @Override
                    public void onTrackingFailedToStart(String moatFailedMsg) {

                        Logger.i("Moat WebViewAd onTrackingFailedToStart: " + moatFailedMsg);
                    }

                    @Override
                    public void onTrackingStopped(String moatStoppedMsg) {

                        Logger.i("Moat WebViewAd onTrackingStopped: " + moatStoppedMsg);
                    }
                });

            } catch (Throwable e) {
                //ignore moat failure
                Logger.printStackTrace("Moat WebViewAd Tracker Failed", e);
            }
        }
    }

    public void stopBannerTracking(WebAdTracker bannerAdTracker) {
        // The tracker belongs to the caller and is normally the value returned by
        // createBannerTracker; a null tracker is ignored.
        if (moatEnabled && bannerAdTracker != null) {
            Logger.i("Moat Banner WebViewAd Stop Tracking");
            try {
                bannerAdTracker.removeListener();
                bannerAdTracker.stopTracking();
            } catch (Throwable t) {
                Logger.printStackTrace("Moat Banner stopWebViewAdTracking Failed", t);
            }
        }
    }

    public void prepareVideoTracking(AdCampaign campaignData) {

        if (campaignData != null && moatEnabled && StringUtils.isValidString(campaignData.getMoatPartnerId()) && !videoTracking) {
            try {
                Logger.i("Moat VideoAd Prepared Event");

                // Replaces any earlier tracker; the videoTracking check keeps this from discarding
                // one that is still in a session.
                videoTracker = moatFactory.createCustomTracker(
                        new ReactiveVideoTrackerPlugin(campaignData.getMoatPartnerId()));
            } catch (Throwable e) {
                //ignore moat failure
                Logger.printStackTrace("Moat VideoAd Tracker Failed", e);
            }
        }
    }

    public void setVideoMuted(boolean isMuted) {
        if (moatEnabled && videoTracking) {
            // Moat takes a volume rather than a flag, so the boolean picks one of the library's
            // two volume constants.
            double videoVolume = MoatAdEvent.VOLUME_UNMUTED;

            if (isMuted) {
                videoVolume = MoatAdEvent.VOLUME_MUTED;
            }

            Logger.i("Moat VideoAd setPlayerVolume");
            try {
                videoTracker.setPlayerVolume(videoVolume);
            } catch (Throwable t) {
                Logger.printStackTrace("Moat setPlayerVolume Failed", t);
            }
        }
    }

    /**
     * Banner trackers are not kept in a field, so several can exist alongside the web view
     * tracker; the result is null when Moat is off, the partner id is invalid or creation throws.
     */
    public WebAdTracker createBannerTracker(WebView bannerWebView, AdCampaign campaignData) {

        if (moatEnabled && StringUtils.isValidString(campaignData.getMoatPartnerId())) {
            try {

                Logger.i("Moat Banner WebViewAd Event");
                WebAdTracker bannerAdTracker = moatFactory.createWebAdTracker(
                        bannerWebView);
                bannerAdTracker.setListener(new TrackerListener() {
                    @Override
                    public void onTrackingStarted(String moatStartedMsg) {

                        Logger.i("Moat Banner WebViewAd onTrackingStarted: " + moatStartedMsg);
                    }

                    @Override
                    public void onTrackingFailedToStart(String moatFailedMsg) {

                        Logger.i("Moat Banner WebViewAd onTrackingFailedToStart: " + moatFailedMsg);
                    }

                    @Override
                    public void onTrackingStopped(String moatStoppedMsg) {

                        Logger.i("Moat Banner WebViewAd onTrackingStopped: " + moatStoppedMsg);
                    }
                });
                // Tracking has not started yet; the caller passes this object to
                // startBannerTracking.
                return bannerAdTracker;
            } catch (Throwable e) {
                //ignore moat failure
                Logger.printStackTrace("Moat WebViewAd Tracker Failed", e);
            }
        }
        return null;
    }

    public void stopWebViewTracking() {
        if (moatEnabled && webAdTracker != null) {
            Logger.i("Moat WebViewAd stop tracking");

            try {
                webAdTracker.removeListener();
                // The field still holds its tracker after stopping, so a later
                // startWebViewTracking would call startTracking on it again.
                webAdTracker.stopTracking();
            } catch (Throwable t) {
                Logger.printStackTrace("Moat stopWebViewAdTracking Failed", t);
            }
        }
    }

    public void startBannerTracking(WebAdTracker bannerAdTracker) {
        if (moatEnabled && bannerAdTracker != null) {
            Logger.i("Moat Banner WebViewAd start tracking");

            try {
                bannerAdTracker.startTracking();
                Logger.d("Moat Banner WebViewAd Tracking : Started");
            } catch (Throwable e) {
                //ignore moat failure
                Logger.printStackTrace("Moat Banner WebViewAd Tracker Failed", e);
            }
        }
    }

    /**
     * Moat SDK wrapper for WebAd Tracking start
     */
    public void startWebViewTracking() {
        // Acts only on a tracker left by createWebViewTracker; after a failed or skipped create
        // the field is null and this returns without doing anything.
        if (moatEnabled && webAdTracker != null) {
            Logger.i("Moat WebViewAd Start tracking");

            try {
                webAdTracker.startTracking();
                Logger.d("Moat WebViewAd Tracking : Started");
            } catch (Throwable e) {
                //ignore moat failure
                Logger.printStackTrace("Moat WebViewAd Tracker Failed", e);
            }
        }
    }
}
