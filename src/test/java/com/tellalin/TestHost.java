package com.tellalin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tellalin.adserver.AdServerStandIn;
import com.tellalin.example.ExampleActivity;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.analytics.moat.MoatManager;
import com.tellalin.sdk.cache.AdCacheController;
import com.tellalin.sdk.listeners.ShakeDetector;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.utils.DatabaseManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' host app, as a JUnit rule ({@code @Rule public final TestHost host = new TestHost();}):
 * before each test fresh SDK singletons, the ad-server stand-in and the install-time permissions;
 * after it the stand-in stops. startSdk builds the example host app's ExampleActivity, which starts
 * the SDK and notes its reports as text lines ("onSdkStarted", "onAdCached: screen vc", ...,
 * "OSAds onAdReady: screen" for its out-stream delegate). Change Android's state (permissions,
 * meta-data) before startSdk. The static helpers play the device's and the page's part.
 */
public class TestHost extends ExternalResource {

    public AdServerStandIn server;
    /**
     * The host activity, once startSdk has built it.
     */
    public ExampleActivity activity;
    /**
     * Filled by the create listener in creation order, which lastPlayer depends on.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Override
    protected void before() throws Exception {
        // Nulling each static "instance" makes the next getInstance build a fresh object. Without
        // it, state would leak from the previous test in the same process.
        resetSingleton(AdManager.class);
        resetSingleton(Store.class);
        // process-wide: the detector caches what sensors it found, the manager keeps a tracker
        resetSingleton(ShakeDetector.class);
        resetSingleton(MoatManager.class);
        // the caching locks are kept per config across controllers: an ad an earlier test left
        // open would keep its config locked
        Field locks = AdCacheController.class.getDeclaredField("cachingLocks");
        locks.setAccessible(true);
        ((Map<?, ?>) locks.get(null)).clear();
        // Static as well, so offers expired in an earlier test would otherwise carry over.
        AdManager.expiredOffers.clear();
        server = new AdServerStandIn();
        // the device grants these normal permissions at install when the manifest asks for them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Override
    protected void after() {
        // ExternalResource calls this even when the test fails, so the server is always stopped.
        server.stop();
    }

    /**
     * Points the SDK at the stand-in's init file (e.g. "/init.json") and launches the host
     * activity, which starts the SDK.
     */
    public void startSdk(String initPath) {
        // This has to be set before the activity is built, because building it starts the SDK.
        AdManager.getInstance().setInitUrl(server.getBaseUrl() + initPath);
        // setup() runs the activity through its launch lifecycle, during which the SDK starts.
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    }

    public void startSdkAndWait(String initPath) {
        startSdk(initPath);
        waitFor("onSdkStarted");
    }

    public List<String> getReports() {
        return activity.getReports();
    }

    /**
     * Waits for a report starting with the prefix (up to 10 s) and returns it; fails otherwise.
     */
    public String waitFor(String prefix) {
        return waitFor(prefix, 1).get(0);
    }

    /**
     * Waits for count reports starting with the prefix (up to 10 s) and returns all such
     * reports; fails otherwise.
     */
    public List<String> waitFor(String prefix, int count) {
        // The check is at least count, so extra matching reports do not fail the wait. All matches
        // are returned, which can be more than count.
        if (!within(10000, () -> reportsStartingWith(prefix).size() >= count)) {
            fail("no " + count + " x '" + prefix + "' within 10 s; reports: " + getReports());
        }
        return reportsStartingWith(prefix);
    }

    private List<String> reportsStartingWith(String prefix) {
        List<String> found = new ArrayList<String>();
        for (String report : getReports()) {
            if (report.startsWith(prefix)) {
                found.add(report);
            }
        }
        return found;
    }

    /**
     * Waits for a request to the stand-in containing the text (up to 10 s) and returns the first
     * such request; fails otherwise.
     */
    public String waitForRequest(String text) {
        if (!within(10000, () -> !server.requestsWith(text).isEmpty())) {
            fail("no request with " + text + " within 10 s; requests: " + server.getRequests());
        }
        // The first matching request in arrival order.
        return server.requestsWith(text).get(0);
    }

    /**
     * Idles the main looper, where the SDK reports, until the condition holds or ms have passed;
     * returns whether it holds.
     */
    public static boolean within(long ms, BooleanSupplier condition) {
        // The condition is checked after every idle and once more after the deadline has passed.
        // Even with ms of 0 it is checked once.
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Runs what background threads posted to the main looper, so their reports land.
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                // A real-time pause lets the SDK's worker threads make progress between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller, and the wait counts as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        // Moves the looper's clock on by ms and runs the delayed tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static AdConfig placement(String screen, boolean rewarded) {
        AdConfig config = new AdConfig();
        config.screenName = screen;
        config.isRewarded = rewarded;
        return config;
    }

    /**
     * The host's TellalinAds.cacheAd; waits for the config's onAdCached report and returns it.
     */
    public String cacheAd(AdConfig config) {
        TellalinAds.cacheAd(config);
        return waitFor("onAdCached: " + config.screenName);
    }

    /**
     * The host's TellalinAds.showAd, then the ad screen comes up (see adScreen).
     */
    public ActivityController<TellalinAdActivity> showAd(AdConfig config) {
        TellalinAds.showAd(config);
        return adScreen();
    }

    /**
     * The device's part: the ad activity the SDK started is created and shown.
     */
    public static ActivityController<TellalinAdActivity> adScreen() {
        // Takes the intent off the started-activities queue, so each start is seen once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TellalinAdActivity.class.getName(), intent.getComponent().getClassName());
        // The SDK's own intent is passed so the activity gets its extras.
        return Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
    }

    /**
     * A full-screen video: showAd, the video surface comes up with the player knowing the
     * cached video (see playerKnows), and the host hears the ad displayed.
     */
    public ActivityController<TellalinAdActivity> showVideoAd(AdConfig config, String path, String network, int durationMs) {
        playerKnows(path, network, durationMs);
        ActivityController<TellalinAdActivity> ad = showAd(config);
        // Surfaces are never created by themselves here, so the video cannot start without this.
        surfaceUp(ad.get().getWindow().getDecorView());
        waitFor("onAdDisplayed: " + config.screenName);
        return ad;
    }

    /**
     * The device's part: the player knows the stand-in's file at path, cached for the network, as
     * a video of durationMs.
     */
    public void playerKnows(String path, String network, int durationMs) {
        // Resolves the file the same way the SDK names cached files, from URL and network. This
        // makes the data source match the one the player is given.
        String file = CacheFileUtils.getCachedFileFullPath(RuntimeEnvironment.getApplication(), server.getBaseUrl() + path, network);
        // The player only prepares sources it has media info for. The 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file://" + file), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * The media player made last.
     */
    public MediaPlayer lastPlayer() {
        // Throws when no player has been made yet.
        return players.get(players.size() - 1);
    }

    /**
     * The device's part: the video surface under root comes up.
     */
    public static void surfaceUp(View root) {
        idle();
        SurfaceView surface = findView(root, SurfaceView.class);
        // Iterates over a copy so that callbacks adding or removing callbacks during
        // surfaceCreated do not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        idle();
    }

    /**
     * The first view of the type in the tree under root (depth first), or null.
     */
    public static <T extends View> T findView(View root, Class<T> type) {
        List<T> found = findViews(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The views of the type in the tree under root, depth first.
     */
    public static <T extends View> List<T> findViews(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Root comes before its children, so results are in depth-first pre-order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findViews(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The page's part: calls a method of the JavaScript interface registered under name, as the
     * page's script does; the WebView only exposes methods marked with JavascriptInterface.
     */
    public static void callBridge(WebView webView, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getMethods()) {
            // Matches on name and argument count only. With two overloads of the same arity, the
            // one getMethods lists first is called.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // This keeps the test from calling a method the page's script could not reach.
                assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
                // Needed when the bridge class itself is not public, even though the method is.
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        fail("no " + method + " on " + name);
    }

    /**
     * The device's accelerometer, added to the sensor manager.
     */
    public static Sensor addAccelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).addSensor(accelerometer);
        return accelerometer;
    }

    /**
     * The device's part: the accelerometer reads (x, y, z) at the time.
     */
    public static void accelerate(Sensor accelerometer, long timestampNs, float x, float y, float z) {
        // Timestamps are in nanoseconds, like SensorEvent.timestamp.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setTimestamp(timestampNs).setValues(new float[]{x, y, z}).build());
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The column's values in the SDK's database table (TABLE_INFO_TYPE info) for the rows that
     * match where (all rows when null).
     */
    public static List<String> readColumn(String table, int info, String where, String[] args, String column) {
        // Each call opens and closes its own connection. The finally blocks close cursor and
        // database even when a read throws.
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication()).open();
        try {
            Cursor rows = db.query(table, info, where, args, null, null, null);
            try {
                List<String> values = new ArrayList<String>();
                while (rows.moveToNext()) {
                    values.add(rows.getString(rows.getColumnIndex(column)));
                }
                return values;
            } finally {
                rows.close();
            }
        } finally {
            db.close();
        }
    }

    private static void resetSingleton(Class<?> type) throws Exception {
        // Relies on each singleton keeping itself in a static field named "instance".
        Field f = type.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
