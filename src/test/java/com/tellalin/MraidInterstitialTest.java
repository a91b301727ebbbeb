package com.tellalin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract;
import android.webkit.WebView;

import com.tellalin.nexagemraid.intent.IntentLauncher;
import com.tellalin.nexagemraid.permissions.ActionPermissions;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.listeners.ShakeDetector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An HTML/MRAID interstitial campaign (stand-in files/cards/interstitial.json) shown through
 * TellalinAds and TellalinAdActivity; the test plays the page's part by calling the web view's
 * client and its "Android" JavaScript interface, and the device's part by sending sensor events.
 */
@RunWith(RobolectricTestRunner.class)
public class MraidInterstitialTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void interstitialLoadsRunsNativeFeaturesAndShakesThenIsGratifiedAndClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The accelerometer is added before the SDK starts and the ad shows, so the shake detector
        // has a sensor to listen to.
        Sensor accelerometer = TestHost.addAccelerometer();

        host.startSdkAndWait("/cards/init.json");
        AdConfig config = TestHost.placement("interstitial", true);
        assertEquals("onAdCached: interstitial 3.0", host.cacheAd(config));

        TellalinAdActivity activity = host.showAd(config).get();
        // This runs the activity's queued setup, so the web view has its content before it is
        // inspected.
        TestHost.idle();

        // the creative, with the stored mraid script, in a web view with the "Android" interface
        String base = host.server.getBaseUrl();
        WebView webView = TestHost.findView(activity.getWindow().getDecorView(), WebView.class);
        ShadowWebView page = shadowOf(webView);
        // The page's base URL is the server's mraid folder, so relative references in the creative
        // resolve there.
        assertEquals(base + "/mraid/", page.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.getLastLoadDataWithBaseURL().data.startsWith("<script src=\"" + base + "/mraid/mraid.js\"></script>"));
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("MRAID interstitial"));

        // the page finishes loading: the host hears it displayed once, the view tracker fires
        page.getWebViewClient().onPageFinished(webView, base + "/mraid/");
        // A count of 1 checks that the page finishing is reported as displayed once, not once per
        // callback.
        assertEquals(1, host.waitFor("onAdDisplayed: interstitial", 1).size());
        host.waitForRequest("GET /mraid/t/view");

        // a native feature the page opens reaches the device as the intent it names
        ShadowActivity shadowActivity = shadowOf(activity);
        // The page opens native features by navigating. Overriding the URL load is the path a
        // "tel:" link takes.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:5550100");
        Intent dial = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550100"), dial.getData());

        // a shake of the device is reported to the creative
        TestHost.accelerate(accelerometer, 1_000_000_000L, 0f, 0f, 9.8f);
        TestHost.accelerate(accelerometer, 1_600_000_000L, 15f, 15f, 9.8f);
        assertEquals("if (window.mraid) mraid.fireShakeEvent();", page.getLastEvaluatedJavascript());

        // so is a change of network
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestHost.idle();
        assertTrue(page.getLastEvaluatedJavascript().contains("mraid.setNetwork("));

        // the page gratifies the user through its interface
        TestHost.callBridge(webView, "Android", "gratifyInterstitial");
        assertEquals("onAdGratified: interstitial 3.0", host.waitFor("onAdGratified"));
        host.waitForRequest("GET /mraid/t/gratification");

        // and closes the ad through its interface too
        assertFalse(host.getReports().contains("onAdClosed: interstitial"));
        TestHost.callBridge(webView, "Android", "closeInterstitial");
        host.waitFor("onAdClosed: interstitial");
        host.waitForRequest("GET /mraid/t/close");
        assertTrue(activity.isFinishing());
        // Closing the ad stops the shake listener, so the sensor is not held after the activity
        // finishes.
        assertFalse(ShakeDetector.getInstance().isListening());
    }

    /**
     * A picture the creative stores is fetched from the web only, not copied from the app's files.
     */
    @Test
    public void onlyAWebPictureIsStored() throws Exception {
        // With storage mounted, the first failure below can come only from the file URL being
        // refused, not from storage missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IntentLauncher launcher = new IntentLauncher(activity, new ActionPermissions(activity, Arrays.asList(ActionPermissions.STORE_PICTURE)));
        File own = new File(activity.getFilesDir(), "own.png");
        Files.write(own.toPath(), new byte[]{1, 2, 3});
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TellalinAd");

        launcher.downloadPicture("file://" + own.getPath());
        // No toast may have been shown yet. String.valueOf turns a null text into "null" so
        // startsWith does not throw.
        assertTrue(TestHost.within(10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to save picture")));
        assertEquals(0, saved.list().length);

        launcher.downloadPicture(host.server.getBaseUrl() + "/vr/hotspot.png");
        assertTrue(TestHost.within(10000, () -> saved.list().length == 1));
    }

    /**
     * The application's context adds a calendar event, with the calendar permission or without
     * it; the event's offset keeps its sign and it may have no end.
     */
    @Test
    public void calendarEventsAreAddedFromTheApplicationsContext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IntentLauncher launcher = new IntentLauncher(app, new ActionPermissions(app, Arrays.asList(ActionPermissions.CALENDAR)));
        // The offset is written without a colon. The expected value below parses the same instant
        // with one, so 10:00 at +05:30 is 04:30 UTC. A flipped sign would move it by 11 hours.
        String event = "{\"description\":\"Launch\",\"start\":\"2030-01-02T10:00+0530\"}";
        long begin = OffsetDateTime.parse("2030-01-02T10:00+05:30").toInstant().toEpochMilli();

        launcher.addCalendarEvent(event);
        // Without the calendar permission the event still goes out as an activity.
        assertEquals(begin, shadowOf(app).getNextStartedActivity().getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        launcher.addCalendarEvent(event);
        Intent calendar = shadowOf(app).getNextStartedActivity();
        assertEquals(begin, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((calendar.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * A mail takes its subject and text from its own URL only, none from the mail before.
     */
    @Test
    public void aMailTakesNothingFromTheMailBefore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IntentLauncher launcher = new IntentLauncher(activity, new ActionPermissions(activity, Arrays.<String>asList()));
        launcher.sendEmail("mailto:info@example.com?subject=Hi&body=Come");
        assertEquals("Come", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        launcher.sendEmail("mailto:sales@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // A mail without subject or body gets empty strings, not the "Hi" and "Come" of the mail
        // before.
        assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void locationReachesEachInterstitialInTurnAndNoFixIsHandedOutWithoutPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the start, so location updates are requested at all.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        host.startSdkAndWait("/cards/init.json");
        AdConfig config = TestHost.placement("interstitial", true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // two interstitials one after the other: each page hears the fix made while it shows
        for (int ad = 1; ad <= 2; ad++) {
            // Each round caches a new ad. waitFor with the round's number waits for that many
            // cached reports.
            TellalinAds.cacheAd(config);
            host.waitFor("onAdCached: interstitial", ad);
            WebView webView = TestHost.findView(host.showAd(config).get().getWindow().getDecorView(), WebView.class);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, host.server.getBaseUrl() + "/mraid/");
            TestHost.idle();
            Location fix = new Location(LocationManager.NETWORK_PROVIDER);
            // The latitude is the round number, so each page must hear its own round's location:
            // "1.0,2.0," and then "2.0,2.0,".
            fix.setLatitude(ad);
            fix.setLongitude(2);
            shadowOf(locations).simulateLocation(fix);
            TestHost.idle();
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("mraid.setLocation(" + ad + ".0,2.0,"));
            TestHost.callBridge(webView, "Android", "closeInterstitial");
            host.waitFor("onAdClosed: interstitial", ad);
        }
        // once the permission is gone, the host is handed no earlier fix
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // A location was received in the rounds above, yet with the permission denied none is
        // returned.
        assertNull(AdManager.getInstance().getUserDetails().getDeviceLocation(app));
    }

    @Test
    public void nativeFeaturesOutsideTheCreativesPermissionsAreRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> onlyTel = Arrays.asList(ActionPermissions.TEL);
        // The permissions allow only TEL, so sms and calendar must start nothing while a dial
        // still goes out.
        IntentLauncher launcher = new IntentLauncher(activity, new ActionPermissions(app, onlyTel));

        launcher.sendSms("sms:5550100");
        launcher.addCalendarEvent("{\"description\":\"Launch\",\"start\":\"2030-01-02T10:00-0500\",\"end\":\"2030-01-02T11:00-0500\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());

        launcher.dial("tel:5550100");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
