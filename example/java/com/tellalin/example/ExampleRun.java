package com.tellalin.example;

import com.tellalin.TestHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example host app under Robolectric against the ad-server stand-in and prints what the
 * SDK reported to it:
 * mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void run() throws Exception {
        // The SDK must have started first, because the ad calls below use the networks that start
        // creates.
        host.startSdkAndWait("/init.json");
        ExampleActivity app = host.activity;
        // out-stream: the ad takes row 2 of the app's own list
        app.showOutStreamAdInList();
        host.waitFor("OSAds onAdReady: feed");
        // full screen: the app caches a video ad and shows it once cached; the device's part: the
        // ad screen comes up with its video surface, and the player knows the cached video as a
        // 3 s clip, played to its end
        host.playerKnows("/media/video.mp4", "TELLALIN_S2S", 3000);
        app.showVideoAd();
        host.waitFor("onAdCached: home");
        // The video only plays once its surface is up.
        TestHost.surfaceUp(TestHost.adScreen().get().getWindow().getDecorView());
        // 3200 ms covers the 3000 ms clip plus 200 ms, so it plays to its end and the ad closes.
        TestHost.idleFor(3200);
        host.waitFor("onAdClosed: home");

        System.out.println("What the SDK reported to the example app:");
        for (String report : host.getReports()) {
            System.out.println("  " + report);
        }
    }
}
