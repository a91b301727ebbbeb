package com.tellalin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tellalin.nexagemraid.intent.IntentLauncher;
import com.tellalin.nexagemraid.permissions.ActionPermissions;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.listeners.ShakeDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J5: an HTML/MRAID interstitial campaign (stand-in files/cards/interstitial.json) shown through
 * TellalinAds and TellalinAdActivity; the test plays the page's part by calling the web view's
 * client and its "Android" JavaScript interface, and the device's part by sending sensor events.
 */
@RunWith(RobolectricTestRunner.class)
public class MraidInterstitialTest {

    private TestHost host;

    @Before
    public void setUp() throws Exception {
        // the detector is a process-wide singleton that caches what sensors it found
        Field instance = ShakeDetector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void interstitialLoadsRunsNativeFeaturesAndShakesThenIsGratifiedAndClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        host = new TestHost("/cards/init.json");
        host.startSdk();
        host.waitFor("onSdkStarted");
        AdConfig config = new AdConfig();
        config.screenName = "interstitial";
        config.isRewarded = true;
        TellalinAds.cacheAd(config);
        assertEquals("onAdCached: interstitial 3.0", host.waitFor("onAdCached"));

        TellalinAds.showAd(config);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<TellalinAdActivity> ad = Robolectric.buildActivity(TellalinAdActivity.class, intent).setup();
        TellalinAdActivity activity = ad.get();
        shadowOf(Looper.getMainLooper()).idle();

        // the creative, with the stored mraid script, in a web view with the "Android" interface
        String base = host.server.getBaseUrl();
        WebView webView = findView(activity.getWindow().getDecorView(), WebView.class);
        ShadowWebView page = shadowOf(webView);
        assertEquals(base + "/mraid/", page.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.getLastLoadDataWithBaseURL().data.startsWith("<script src=\"" + base + "/mraid/mraid.js\"></script>"));
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("MRAID interstitial"));
        Object android = page.getJavascriptInterface("Android");

        // the page finishes loading: the host hears it displayed, the view tracker fires
        page.getWebViewClient().onPageFinished(webView, base + "/mraid/");
        host.waitFor("onAdDisplayed: interstitial");
        waitForRequest("GET /mraid/t/view");

        // a native feature the page opens reaches the device as the intent it names
        ShadowActivity shadowActivity = shadowOf(activity);
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:5550100");
        Intent dial = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550100"), dial.getData());

        // a shake of the device is reported to the creative
        sendAcceleration(sensors, accelerometer, 1_000_000_000L, 0f, 0f, 9.8f);
        sendAcceleration(sensors, accelerometer, 1_600_000_000L, 15f, 15f, 9.8f);
        assertEquals("if (window.mraid) mraid.fireShakeEvent();", page.getLastEvaluatedJavascript());

        // so is a change of network
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.getLastEvaluatedJavascript().contains("mraid.setNetwork("));

        // the page gratifies the user through its interface
        call(android, "gratifyInterstitial");
        assertEquals("onAdGratified: interstitial 3.0", host.waitFor("onAdGratified"));
        waitForRequest("GET /mraid/t/gratification");

        // and closes the ad with the MRAID close command
        assertFalse(host.getReports().contains("onAdClosed: interstitial"));
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "mraid://close");
        host.waitFor("onAdClosed: interstitial");
        waitForRequest("GET /mraid/t/close");
        assertTrue(activity.isFinishing());
        assertFalse(ShakeDetector.getInstance().isListening());
    }

    @Test
    public void nativeFeaturesOutsideTheCreativesPermissionsAreRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> onlyTel = Arrays.asList(ActionPermissions.TEL);
        IntentLauncher launcher = new IntentLauncher(activity, new ActionPermissions(app, onlyTel));

        launcher.sendSms("sms:5550100");
        launcher.addCalendarEvent("{\"description\":\"Launch\",\"start\":\"2030-01-02T10:00-0500\",\"end\":\"2030-01-02T11:00-0500\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());

        launcher.dial("tel:5550100");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static void sendAcceleration(SensorManager sensors, Sensor sensor, long timestampNs, float x, float y, float z) {
        ShadowSensorManager shadow = shadowOf(sensors);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(timestampNs).setValues(new float[]{x, y, z}).build());
    }

    private static void call(Object target, String method) throws Exception {
        Method m = target.getClass().getMethod(method);
        m.setAccessible(true);
        m.invoke(target);
    }

    private void waitForRequest(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!host.server.requestsWith(text).isEmpty()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no request with " + text + "; requests: " + host.server.getRequests());
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
