/*
 * Checks that RequestTokens fills the [SDK_...] placeholders of a network's URL template. The
 * first test fills an ad-request template for a rewarded config using the manifest's credentials.
 * The second puts a JSON event report into a single query value.
 */
package com.tellalin;

import android.app.Application;
import android.net.Uri;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.utils.HashUtils;
import com.tellalin.sdk.utils.ManifestConfigReader;
import com.tellalin.sdk.utils.RequestTokens;
import com.tellalin.sdk.models.Store;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A network's request template filled for an ad config with the manifest's credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestTokensTest {

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void fillsARequestTemplatesTokens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The manifest must be loaded first, because it supplies the app id and the security key
        // the token is built from.
        assertTrue(ManifestConfigReader.loadManifestConfig(app));
        AdConfig config = new AdConfig();
        // Rewarded makes [SDK_INCENT] become "1".
        config.isRewarded = true;

        String url = RequestTokens.fillConfigTokens(app, "http://s/c?app=[SDK_APP_ID]&screen=[SDK_SCREEN]&incent=[SDK_INCENT]"
                + "&ts=[SDK_TIMESTAMP]&udid=[SDK_UD_ID]&token=[SDK_TOKEN]&page=[SDK_PAGE]&session=[SDK_SESSION_ID]&android=[SDK_ANDROID_ID]", config);

        Uri filled = Uri.parse(url);
        assertEquals("example-app", filled.getQueryParameter("app"));
        // an ad config without a screen name gets the default one, in the request and in the config
        assertEquals("defaultTellalinAdScreen", filled.getQueryParameter("screen"));
        assertEquals("defaultTellalinAdScreen", config.screenName);
        assertEquals("1", filled.getQueryParameter("incent"));
        assertEquals(Store.getInstance(app).getOrCreateAppUuid(), filled.getQueryParameter("udid"));
        // The token is md5 of udid, timestamp and key in that order, so it is checked against the
        // ts value read back from the same URL.
        assertEquals(HashUtils.md5(filled.getQueryParameter("udid") + filled.getQueryParameter("ts") + "example-key"),
                filled.getQueryParameter("token"));
        assertEquals("1", filled.getQueryParameter("page"));
        // The android token is filled with an empty value here, not left as a placeholder.
        assertEquals("", filled.getQueryParameter("android"));
        // A remaining "[" would mean a token had been left unfilled.
        assertTrue(!url.contains("["));
    }

    @Test
    public void networkEventReportGoesAsOneQueryValue() throws Exception {
        JSONArray events = new JSONArray("[{\"network_id\":11,\"event\":1,\"count\":1}]");
        String url = RequestTokens.fillNetworkEventTokens(RuntimeEnvironment.getApplication(), "http://s/t?events=[SDK_NETWORK_EVENT_COUNT]&n=1", events);

        // a server reads the request target as a URI, which must parse
        new URI(url);
        // java.net.URI rejects raw braces and quotes, so the JSON must be percent-encoded, and
        // decoding it gives back the exact array text.
        assertEquals(events.toString(), Uri.parse(url).getQueryParameter("events"));
    }
}
