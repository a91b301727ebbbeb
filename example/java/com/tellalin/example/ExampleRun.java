package com.tellalin.example;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tellalin.adserver.AdServerStandIn;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.utils.CacheFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example host app under Robolectric against the ad-server stand-in and prints what the
 * SDK reported to it:
 * mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        AdServerStandIn server = new AdServerStandIn();
        try {
            // the device's part: install-time permissions; the server address points at the stand-in
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            AdManager.getInstance().setInitUrl(server.getBaseUrl() + "/init.json");

            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            List<String> reports = waitForReports(activity, 1);
            // out-stream: the ad takes row 2 of the app's own list
            activity.showOutStreamAdInList();
            reports = waitForReports(activity, reports.size() + 1);
            // full screen: the app caches a video ad and shows it once cached
            activity.showVideoAd();
            reports = waitForReports(activity, reports.size() + 1);
            playVideoAd(app, server);
            reports = waitForReports(activity, reports.size() + 3);

            System.out.println("What the SDK reported to the example app:");
            for (String report : reports) {
                System.out.println("  " + report);
            }
            assertTrue(reports.contains("SDK started"));
            assertTrue(reports.contains("out-stream ad ready for feed"));
            assertTrue(reports.contains("ad closed for home"));
        } finally {
            server.stop();
        }
    }

    /**
     * The device's part of a full-screen video: the ad screen the SDK started comes up with its
     * video surface, and the player knows the cached video as a 3 s clip, played to its end.
     */
    private static void playVideoAd(Application app, AdServerStandIn server) {
        String video = CacheFileUtils.getCachedFileFullPath(app, server.getBaseUrl() + "/media/video.mp4", "TELLALIN_S2S");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + video), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = shadowOf(app).getNextStartedActivity();
        TellalinAdActivity ad = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup().get();
        SurfaceView surface = findSurface(ad.getWindow().getDecorView());
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3200));
    }

    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = findSurface(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idles the main looper, where the SDK reports, until the app has the given number of
     * reports or 10 s have passed.
     */
    private static List<String> waitForReports(ExampleActivity activity, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (activity.getReports().size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return activity.getReports();
    }
}
