package com.tellalin;

import android.app.Application;

import com.tellalin.adserver.AdServerStandIn;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.enums.ErrorCode;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCampaignModel;
import com.tellalin.sdk.models.adcampaign.Card;
import com.tellalin.sdk.parser.CampaignParser;
import com.tellalin.sdk.session.SessionManager;
import com.tellalin.sdk.utils.HttpClient;
import com.tellalin.vast.VastParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Campaign answers (JSON and VAST, the latter through wrappers served by the ad-server stand-in)
 * parsed into campaigns, and the error paths the caching job rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignParserTest {

    /**
     * The application context passed to every fetch and parse below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One network info is reused for every parse call in this class.
     */
    private final AdNetworkInfo tellalin = new AdNetworkInfo("TELLALIN_S2S", "", "S2S", "101", "");
    @Rule
    public final TestHost host = new TestHost();
    private AdServerStandIn server;
    private String base;

    @Before
    public void setUp() {
        server = host.server;
        base = server.getBaseUrl();
    }

    @Test
    public void parsesAJsonCampaignWithCardsAndTrackers() throws Exception {
        AdConfig rewarded = new AdConfig();
        rewarded.isRewarded = true;
        String answer = HttpClient.fetchUrl(base + "/parser/cards.json", app);

        AdCampaignModel campaign = CampaignParser.parseResponse(answer, app, tellalin, rewarded);

        assertEquals("9002", campaign.getOfferId());
        assertEquals(base + "/media/video.mp4", campaign.getCampaignFormUrl());
        assertEquals("5", campaign.getSkip());
        // A delta of 0 works because 7.5 is exact in a float.
        assertEquals(7.5f, campaign.getVc(), 0f);
        assertEquals(Collections.singletonList(base + "/track/start"), campaign.getTrackers().get("start"));
        // the card without an id is dropped
        assertEquals(1, campaign.getCards().size());
        Card card = campaign.getCards().get(0);
        assertEquals(2, card.getCardType());
        assertEquals(Card.CREATIVE_TYPE_IMAGE, card.getCreativeType());
        assertEquals(base + "/vr/hotspot.png", card.getContentUrl());
        assertEquals(8, card.getDuration());
        assertEquals(base + "/end-click", card.getClickUrl());
        assertEquals(Collections.singletonList(base + "/track/end-click"), card.getTrackers().get("clickTracking"));
        assertEquals(Collections.singletonList(base + "/track/end-view"), card.getTrackers().get("creativeView"));
    }

    @Test
    public void jsonCampaignErrorPaths() throws Exception {
        AdConfig config = new AdConfig();
        // The thrown message is the answer's own "message" where it has one, otherwise an
        // ErrorCode string: others not an array, an offer with no form url, and an offer with no
        // id each give a different code.
        assertFails("{\"status\":\"0\",\"message\":\"no fill\",\"others\":[{}]}", config, "no fill");
        assertFails("{\"status\":\"1\",\"others\":\"not an array\"}", config, ErrorCode.ERROR_INVALID_DATA.toString());
        assertFails("{\"status\":\"1\",\"message\":\"empty\",\"others\":[]}", config, "empty");
        assertFails("{\"status\":\"1\",\"others\":[{\"offer_id\":\"1\",\"campaign_form_type\":\"video\"}]}",
                config, ErrorCode.ERROR_NO_CAMPAIGN.toString());
        assertFails("{\"status\":\"1\",\"others\":[{\"campaign_form_type\":\"video\",\"campaign_form_url\":\"http://x/v.mp4\"}]}",
                config, ErrorCode.ERROR_INVALID_OFFER.toString());

        // expired offers the server names are recorded even when the answer then fails
        AdManager.expiredOffers.clear();
        assertFails("{\"status\":\"0\",\"message\":\"m\",\"invalid_cached_offerids\":\"a,,b\",\"others\":[]}", config, "m");
        assertEquals(Arrays.asList("a", "b"), AdManager.expiredOffers);
    }

    @Test
    public void parsesAVastWrapperAndItsInlineAd() throws Exception {
        // parseVastResponse is given a url here; the parser fetches it and follows the wrapper.
        AdCampaign campaign = CampaignParser.parseVastResponse(base + "/vast/wrapper.xml", app, tellalin, new AdConfig());

        // One request per path shows each document in the chain was fetched exactly once.
        assertEquals(1, server.requestsWith("GET /vast/wrapper.xml").size());
        assertEquals(1, server.requestsWith("GET /vast/inline.xml").size());
        // the offer is the outer ad's; media, trackers and companion come from the whole chain
        assertEquals("vast-1", campaign.getOfferId());
        assertEquals(base + "/media/video.mp4", campaign.getCampaignFormUrl().trim());
        assertEquals(Arrays.asList(base + "/track/wrapper-start", base + "/track/start"), campaign.getTrackers().get("start"));
        assertEquals(Arrays.asList(base + "/track/wrapper-impression", base + "/track/impression"), campaign.getTrackers().get("Impression"));
        assertEquals(Collections.singletonList(base + "/track/click"), campaign.getTrackers().get("ClickTracking"));
        // A separate load of the same chain, to read the duration and skip values from the parser
        // itself.
        VastParser vast = new VastParser();
        vast.load(base + "/vast/wrapper.xml", app);
        assertEquals(20, vast.getDurationSeconds(), 0);
        // skipoffset="25%" of the 20 s duration (the wrapper's SkipOffset 25% has no duration to take it of)
        assertEquals(5000, vast.getSkipOffsetMs(), 0);
        assertEquals(base + "/click", vast.getClickThrough());
        // the companion becomes an image end card
        assertEquals(1, campaign.getCards().size());
        Card card = campaign.getCards().get(0);
        assertEquals(2, card.getCardType());
        assertEquals(base + "/vr/hotspot.png", card.getContentUrl());
        assertEquals(base + "/companion-click", card.getClickUrl());
    }

    @Test
    public void vastWrapperChainLimitAndErrorCodes() throws Exception {
        // an inline ad five documents deep is still taken (hop1's tag URI is on a line of its own)
        String wrapper = "<VAST version=\"3.0\"><Ad id=\"outer\"><Wrapper><VASTAdTagURI>" + base
                + "/parser/hop1.xml</VASTAdTagURI></Wrapper></Ad></VAST>";
        VastParser deep = new VastParser();
        deep.load(wrapper, app);
        // 0 is the parser's code for no error.
        assertEquals(0, deep.getErrorCode());
        assertEquals(base + "/media/video.mp4", deep.getMediaFiles().get(0).getUrl().trim());

        // a wrapper that never ends in an inline ad hits the wrapper limit: VAST error 302
        try {
            CampaignParser.parseVastResponse(base + "/vast/loop.xml", app, tellalin, new AdConfig());
            fail("a wrapper loop gave a campaign");
        } catch (TellalinException e) {
            assertEquals(ErrorCode.ERROR_NO_CAMPAIGN.toString() + " Vast Error 302", e.getMessage());
        }
        // Six fetches of the self-referring wrapper before the parser gives up with error 302.
        assertEquals(6, server.requestsWith("GET /vast/loop.xml").size());

        // Codes as the parser gives them: 101 for a root that is not VAST, 100 for unclosed XML,
        // 301 for a url that cannot be fetched, 303 for a VAST document with no Ad.
        assertEquals(101, errorCodeOf("<NotVast/>"));
        assertEquals(100, errorCodeOf("<VAST version=\"3.0\">"));
        assertEquals(301, errorCodeOf(base + "/vast/none.xml"));
        // a wrapper whose tag URI can't be fetched: error 301, the wrapper isn't read again
        assertEquals(301, errorCodeOf("<VAST version=\"3.0\"><Ad id=\"w\"><Wrapper><VASTAdTagURI>" + base
                + "/vast/none.xml</VASTAdTagURI></Wrapper></Ad></VAST>"));
        // Two fetches in all: one from the direct url above and one from the wrapper, so the
        // failed tag URI was not retried.
        assertEquals(2, server.requestsWith("GET /vast/none.xml").size());
        // a wrapper without a tag URI has nothing to fetch
        assertEquals(301, errorCodeOf("<VAST version=\"3.0\"><Ad id=\"w\"><Wrapper></Wrapper></Ad></VAST>"));
        assertEquals(303, errorCodeOf("<VAST version=\"3.0\"></VAST>"));
    }

    @Test
    public void sessionIdReachesTheInterstitialHtmlAndTheVastPage() throws Exception {
        // The placeholder below must be replaced by this id in both paths.
        String session = SessionManager.getSessionId().toString();
        AdCampaignModel interstitial = CampaignParser.parseResponse("{\"status\":\"1\",\"others\":[{\"offer_id\":\"3\","
                + "\"campaign_form_type\":\"interstitial\",\"interstitial_creative\":\"<p>[TELLALIN_SESSION_ID]</p>\"}]}",
                app, tellalin, new AdConfig());
        assertEquals("<p>" + session + "</p>", interstitial.getInterstitialCreative(app));

        VastParser vast = new VastParser();
        vast.load("<VAST version=\"3.0\"><Ad id=\"s\"><InLine><Impression>http://x/i?s=[TELLALIN_SESSION_ID]</Impression>"
                + "</InLine></Ad></VAST>", app);
        // The player page built from the parser must carry the replaced id inside the tracker url
        // and no placeholder left.
        String page = vast.getHtml(false, false, null);
        assertTrue(page.contains("http://x/i?s=" + session));
        assertTrue(!page.contains("[TELLALIN_SESSION_ID]"));
    }

    /**
     * A new parser per call, so no error state carries over between cases.
     */
    private int errorCodeOf(String vast) {
        VastParser parser = new VastParser();
        parser.load(vast, app);
        return parser.getErrorCode();
    }

    private void assertFails(String answer, AdConfig config, String message) throws Exception {
        try {
            CampaignParser.parseResponse(answer, app, tellalin, config);
            fail("parsed: " + answer);
        } catch (TellalinException e) {
            // The message is compared exactly, so any change to the parser's wording breaks these
            // cases.
            assertEquals(message, e.getMessage());
        }
    }
}
