package com.tellalin.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.enums.OutStreamType;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part: its manifest carries the TellalinConfig meta-data and XML
 * (res/xml/tellalin_config.xml); the Activity starts the SDK and notes what the SDK reports, one
 * line a report: the call's name, the ad's screen and what comes with it ("onAdCached: home 0.0");
 * its out-stream ads' reports have "OSAds " in front.
 */
public class ExampleActivity extends Activity implements TellalinAds.TellalinAdsListener {

    /**
     * Written from SDK callbacks and read by tests, so report and getReports both lock on the
     * activity.
     */
    private final List<String> reports = new ArrayList<String>();
    /**
     * Kept so onAdCached can tell, by identity, the config this activity asked to cache.
     */
    private AdConfig home;

    /**
     * Hears the out-stream ads this app loads.
     */
    public final TellalinAds.OSAds.OSAdsDelegate outStream = new TellalinAds.OSAds.OSAdsDelegate() {
        @Override
        public void onAdReady(AdConfig adConfig) {
            report("OSAds onAdReady: " + adConfig.screenName);
        }

        @Override
        public void onAdCompleted(AdConfig adConfig) {
            report("OSAds onAdCompleted: " + adConfig.screenName);
        }

        @Override
        public void onAdClosed(AdConfig adConfig) {
            report("OSAds onAdClosed: " + adConfig.screenName);
        }

        @Override
        public void onAdFailed(AdConfig adConfig, String message) {
            report("OSAds onAdFailed: " + adConfig.screenName + " " + message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This activity is the listener, so every SDK report below runs on the main thread.
        TellalinAds.start(this, this);
    }

    /**
     * What the SDK has reported so far, oldest first.
     */
    public synchronized List<String> getReports() {
        // A copy, so a caller can walk it while later reports keep arriving.
        return new ArrayList<String>(reports);
    }

    private synchronized void report(String text) {
        Log.i("TellalinExample", text);
        reports.add(text);
    }

    /**
     * Out-stream video in the app's own list: the ad plays as row 2 of the list's rows.
     */
    public void showOutStreamAdInList() {
        List<String> rows = new ArrayList<String>();
        // Twenty rows, so row index 2 exists for the ad.
        for (int i = 0; i < 20; i++) {
            rows.add("Item " + i);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
        AdConfig feed = new AdConfig();
        feed.screenName = "feed";
        feed.outStreamVideoType = OutStreamType.IN_FEED;
        // Index 2 is the row the player goes in at; outStream hears this ad's reports, not this
        // activity.
        TellalinAds.OSAds.loadAdInContainer(this, feed, list, 2, outStream);
    }

    /**
     * Full-screen video: cached for the app's "home" screen and shown once it is cached.
     */
    public void showVideoAd() {
        home = new AdConfig();
        home.screenName = "home";
        // Nothing is shown here; onAdCached shows it once the cache is ready.
        TellalinAds.cacheAd(home);
    }

    @Override
    public void onSdkStarted() {
        report("onSdkStarted");
    }

    @Override
    public void onSdkStartFailed(String message) {
        report("onSdkStartFailed: " + message);
    }

    @Override
    public void onAdCached(AdConfig adConfig, double vc) {
        report("onAdCached: " + adConfig.screenName + " " + vc);
        // Identity, not equals: another config with the same screen, reward and format is only
        // logged, not shown.
        if (adConfig == home) {
            TellalinAds.showAd(adConfig);
        }
    }

    @Override
    public void onAdCachingFailed(AdConfig adConfig, String message) {
        report("onAdCachingFailed: " + adConfig.screenName + " " + message);
    }

    @Override
    public void onAdDisplayed(AdConfig adConfig) {
        report("onAdDisplayed: " + adConfig.screenName);
    }

    @Override
    public void onAdCompleted(AdConfig adConfig) {
        report("onAdCompleted: " + adConfig.screenName);
    }

    @Override
    public void onAdClosed(AdConfig adConfig) {
        report("onAdClosed: " + adConfig.screenName);
    }

    @Override
    public void onAdFailedToShow(AdConfig adConfig, String message) {
        report("onAdFailedToShow: " + adConfig.screenName + " " + message);
    }

    @Override
    public void onAdGratified(AdConfig adConfig, double vc) {
        report("onAdGratified: " + adConfig.screenName + " " + vc);
    }
}
