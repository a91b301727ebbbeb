/*
 * Starts the SDK through TestHost against host.server and checks both a successful start and the
 * ways a start can fail. On success it checks the single init POST and its query values, the one
 * network created from the answer, and the settings and trackers stored from it. The failure cases
 * are removing the TellalinConfig meta-data, denying ACCESS_NETWORK_STATE, and an answer whose
 * status is not "1". In each failure case the failure is read from the onSdkStartFailed report.
 */
package com.tellalin;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TrackerRegistry;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.UrlCheckAdNetwork;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.HashUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A host app starts the SDK through TellalinAds against the ad-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TellalinAdsStartTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void startsWithNetworksSettingsTrackersAndAFilledInitRequest() throws Exception {
        // Waits until the start has finished, so the assertions below see its final state.
        host.startSdkAndWait("/init.json");
        String base = host.server.getBaseUrl();
        Application app = RuntimeEnvironment.getApplication();

        // the init request: a POST carrying the manifest's app id, the advertising id and a token
        // made from udid, timestamp and the manifest's security key
        List<String> inits = host.server.requestsWith("POST /init.json ");
        assertEquals(1, inits.size());
        // The text recorded after the method and path is prefixed with "?" so Uri can parse it as
        // a query string.
        Uri query = Uri.parse("?" + inits.get(0).substring("POST /init.json ".length()));
        assertEquals("example-app", query.getQueryParameter("appId"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), query.getQueryParameter("advertisingID"));
        String udid = query.getQueryParameter("udid");
        assertEquals(Store.getInstance(app).getOrCreateAppUuid(), udid);
        // This uses the same token formula as a network request, md5(udid + timestamp + security
        // key).
        assertEquals(HashUtils.md5(udid + query.getQueryParameter("timestamp") + "example-key"), query.getQueryParameter("token"));
        assertEquals("com.tellalin.example", query.getQueryParameter("app_bundle_name"));

        // the mediation answer's S2S network, created and ready for rewarded and other placements
        List<AdNetwork> networks = AdManager.getInstance().getAdNetworks();
        assertEquals(1, networks.size());
        assertTrue(networks.get(0) instanceof UrlCheckAdNetwork);
        AdConfig rewarded = new AdConfig();
        rewarded.isRewarded = true;
        // The single network accepts both a rewarded config and a default one.
        assertTrue(networks.get(0).supportsAdConfig(rewarded));
        assertTrue(networks.get(0).supportsAdConfig(new AdConfig()));

        // server settings stored, trackers registered
        Store store = Store.getInstance(app);
        // These values come from the settings in the init.json answer, as Store keeps them.
        assertEquals(5, store.getVideoCacheTtl());
        assertEquals("4", store.getMaxCachedVideos());
        assertEquals(20000, store.getHttpTimeout());
        assertEquals("Skip this video?", store.getSkipConfirmMessage());
        assertEquals(base + "/track/session", TrackerRegistry.getInstance().getTracker("session_tracker").getUrl());
        assertEquals(base + "/track/feedback", TrackerRegistry.getInstance().getTracker("submit_feedback").getUrl());
        // The notification URL is stored as a template, with [SDK_APP_ID] still unfilled.
        assertEquals(base + "/track/notification?appId=[SDK_APP_ID]", store.getNotificationUrl());
    }

    @Test
    public void failsWithoutTellalinConfigOrARequiredPermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The internal mutable PackageInfo lets the test edit the app's meta-data in place.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Kept so it can be put back before the second case, which then fails only on the
        // permission.
        int config = info.applicationInfo.metaData.getInt("TellalinConfig");
        info.applicationInfo.metaData.remove("TellalinConfig");
        // startSdk does not wait, so the failure is read from the report through waitFor.
        host.startSdk("/init.json");
        assertTrue(host.waitFor("onSdkStartFailed").contains("TellalinConfig"));

        info.applicationInfo.metaData.putInt("TellalinConfig", config);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        host.startSdk("/init.json");
        assertTrue(host.waitFor("onSdkStartFailed").contains("permissions"));
        // Neither failure reaches the network, so the server has recorded no request.
        assertTrue(host.server.getRequests().isEmpty());
    }

    @Test
    public void failsWhenTheServerAnswersAStatusOtherThanOne() throws Exception {
        host.startSdk("/start/refused.json");
        assertTrue(host.waitFor("onSdkStartFailed").contains("app not active"));
        // A refused start leaves AdManager with no networks.
        assertTrue(AdManager.getInstance().getAdNetworks().isEmpty());
    }
}
