package com.tellalin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tellalin.adserver.AdServerStandIn;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.cache.AdCacheController;
import com.tellalin.sdk.models.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A host app for the tests: the ad-server stand-in, fresh SDK singletons, a Robolectric-built
 * Activity and a listener that records the SDK's reports to the host as text lines
 * ("onSdkStarted", "onSdkStartFailed: message", "onAdCached: screen vc", ...).
 * Use: {@code host = new TestHost("/init.json"); host.startSdk(); host.waitFor("onSdkStarted");
 * ... host.stop();} - change Android's state (permissions, meta-data) between the two.
 */
public class TestHost implements TellalinAds.TellalinAdsListener {

    public final AdServerStandIn server;
    public final Activity activity;
    private final List<String> reports = new ArrayList<String>();

    /**
     * initPath: the stand-in file the SDK's init request gets, e.g. "/init.json".
     */
    public TestHost(String initPath) throws IOException {
        resetSingleton(AdManager.class, "instance");
        resetSingleton(Store.class, "instance");
        // the caching locks are kept per config across controllers: an ad an earlier test left
        // open would keep its config locked
        clearStaticMap(AdCacheController.class, "cachingLocks");
        AdManager.expiredOffers.clear();
        server = new AdServerStandIn();
        AdManager.getInstance().setInitUrl(server.getBaseUrl() + initPath);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the device grants these normal permissions at install when the manifest asks for them
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * The host's call: TellalinAds.start with this recorder as the listener.
     */
    public void startSdk() {
        TellalinAds.start(activity, this);
    }

    /**
     * Idles the main looper until a report starting with the prefix arrives (up to 10 s) and
     * returns it; fails the test otherwise.
     */
    public String waitFor(String prefix) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String report : getReports()) {
                if (report.startsWith(prefix)) {
                    return report;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("no report '" + prefix + "' within 10 s; reports: " + getReports());
        return null;
    }

    public synchronized List<String> getReports() {
        return new ArrayList<String>(reports);
    }

    public void stop() {
        server.stop();
    }

    /**
     * Idles the main looper until the stand-in has had a request containing the text (up to 10 s)
     * and returns the first such request; fails the test otherwise.
     */
    public String waitForRequest(String text) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> found = server.requestsWith(text);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("no request with " + text + " within 10 s; requests: " + server.getRequests());
        return null;
    }

    /**
     * The host's TellalinAds.showAd, then the device's part: the ad activity the SDK started is
     * created and shown.
     */
    public ActivityController<TellalinAdActivity> showAd(AdConfig adConfig) {
        TellalinAds.showAd(adConfig);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TellalinAdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
    }

    /**
     * The first view of the type in the tree under root (depth first), or null.
     */
    public static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clearStaticMap(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void resetSingleton(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void report(String text) {
        reports.add(text);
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
