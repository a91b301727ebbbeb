/*
 * Runs the served init.json answer through NetworkMediator.parseNetworkResponse and then
 * NetworkMediator.createNetworks, checking which entries survive each step. The answer's "others"
 * field is a string that holds JSON, so it is parsed, edited and written back as a string before
 * parsing. The first test puts three SDK entries ahead of the served S2S entry and checks both
 * stages. The second checks that an empty answer gives an empty list and that each unusable answer
 * throws a TellalinException with its own message.
 */
package com.tellalin;

import android.app.Application;

import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.adnetworks.UrlCheckAdNetwork;
import com.tellalin.sdk.enums.ErrorCode;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.parser.NetworkMediator;
import com.tellalin.sdk.utils.HttpClient;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The mediation answer parsed into networks in priority order, the networks created from them,
 * and the error paths the start rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkMediatorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void parsesTheNetworksAndCreatesThoseItCan() throws Exception {
        String base = host.server.getBaseUrl();
        JSONObject answer = new JSONObject(HttpClient.fetchUrl(base + "/init.json", app));
        // "others" is JSON text, not a nested object, so it needs its own JSONObject; edits to it
        // reach the answer only through the write-back below.
        JSONObject others = new JSONObject(answer.getString("others"));
        // Taken before index 0 is overwritten, so the served S2S entry can be moved to index 3.
        JSONObject standIn = others.getJSONArray("Networks").getJSONObject(0);
        // ahead of the stand-in's S2S network: one without a numeric adFormat, one created by
        // reflection from custom_data's className, one whose class does not exist
        others.getJSONArray("Networks")
                .put(0, new JSONObject("{\"NO_FORMAT\":{\"integration_type\":\"SDK\",\"adFormat\":\"video\"}}"))
                .put(1, new JSONObject("{\"BY_NAME\":{\"integration_type\":\"SDK\",\"className\":\"com.example.Missing\","
                        + "\"custom_data\":\"{\\\"className\\\":\\\"com.tellalin.sdk.adnetworks.UrlCheckAdNetwork\\\"}\",\"adFormat\":\"1\"}}"))
                .put(2, new JSONObject("{\"MISSING\":{\"integration_type\":\"SDK\",\"className\":\"com.example.Missing\",\"adFormat\":\"1\"}}"))
                .put(3, standIn);
        // Without this write-back, the answer would still carry the unedited "others" text.
        answer.put("others", others.toString());

        List<AdNetworkInfo> infos = NetworkMediator.parseNetworkResponse(app, answer.toString());

        // Four entries go in and three come out, because NO_FORMAT's adFormat "video" is not
        // numeric. MISSING survives parsing although its class does not exist, so class lookup is
        // not part of this step.
        assertEquals(3, infos.size());
        // The surviving entries keep their order in the Networks array.
        assertEquals("BY_NAME", infos.get(0).getName());
        assertEquals("MISSING", infos.get(1).getName());
        AdNetworkInfo s2s = infos.get(2);
        assertEquals("TELLALIN_S2S", s2s.getName());
        assertEquals(10000, s2s.getCachingTimeOut());
        assertEquals(2, s2s.getResponseFormat());
        // The request URL keeps its [SDK_...] tokens unfilled, because filling them is left to
        // RequestTokens at request time.
        assertEquals(base + "/campaign.json?appId=[SDK_APP_ID]&screen=[SDK_SCREEN]&token=[SDK_TOKEN]", s2s.getRequestUrl());
        assertEquals(1, s2s.getIsIncent());
        assertEquals(1, s2s.getIsNonIncent());

        List<AdNetwork> networks = NetworkMediator.createNetworks(app, infos);
        // Three infos give two networks. BY_NAME is created from custom_data's className even
        // though its own className does not resolve, while MISSING has no loadable class and is
        // left out without an exception.
        assertEquals(2, networks.size());
        assertTrue(networks.get(0) instanceof UrlCheckAdNetwork);
        // The network keeps the very info object it was built from.
        assertSame(infos.get(0), networks.get(0).getAdNetworkInfo());
        assertTrue(networks.get(1) instanceof UrlCheckAdNetwork);
        assertSame(s2s, networks.get(1).getAdNetworkInfo());
    }

    @Test
    public void failsOnAnAnswerItCannotUse() throws Exception {
        // An empty answer returns an empty list instead of throwing.
        assertTrue(NetworkMediator.parseNetworkResponse(app, "").isEmpty());
        // the settings are stored before the status is checked
        assertFails("{\"status\":\"0\",\"message\":\" off\",\"others\":\"{}\",\"video_cache_ttl\":9}", "Network Request Failed off");
        assertEquals(9, Store.getInstance(app).getVideoCacheTtl());
        // "others" that cannot be parsed gives the ERROR_INVALID_DATA text followed by the
        // answer's message.
        assertFails("{\"status\":\"1\",\"message\":\"m\",\"others\":\"[not json\"}", ErrorCode.ERROR_INVALID_DATA.toString() + "m");
        // Parseable but empty "others" with no message gives the ERROR_NO_ADNETWORK text alone.
        assertFails("{\"status\":\"1\",\"others\":\"{}\"}", ErrorCode.ERROR_NO_ADNETWORK.toString());
    }

    /**
     * The assertion fails if parsing returns normally, and exceptions of any other type escape
     * through the throws clause.
     */
    private void assertFails(String answer, String message) throws Exception {
        try {
            NetworkMediator.parseNetworkResponse(app, answer);
            fail("parsed: " + answer);
        } catch (TellalinException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
