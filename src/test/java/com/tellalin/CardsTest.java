package com.tellalin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.models.CalendarData;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCampaignFactory;
import com.tellalin.sdk.models.adcampaign.CardData;
import com.tellalin.sdk.userinterface.card.AdActionListener;
import com.tellalin.sdk.userinterface.card.BaseCard;
import com.tellalin.sdk.userinterface.card.ImageCard;
import com.tellalin.sdk.userinterface.card.ImageCardCallback;
import com.tellalin.sdk.userinterface.card.ImageCardViewer;
import com.tellalin.sdk.userinterface.card.overlay.AdOverlay;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A video campaign (stand-in files/cards/cards.json) with an image start card and an HTML end
 * card, shown through TellalinAds and TellalinAdActivity; and the routes a card click takes.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    /**
     * Length of the video in ms. The player is told this length, and the test idles through it so
     * the video reaches its end.
     */
    private static final int VIDEO_MS = 2000;

    @Rule
    public final TestHost host = new TestHost();

    @Test
    public void imageStartCardAndHtmlEndCardAreShownAroundTheVideo() throws Exception {
        // The SDK start leaves two reports ahead of the ad's own, which the last assertion skips
        // with subList(2, ...).
        host.startSdkAndWait("/cards/init.json");
        AdConfig config = TestHost.placement("cards", false);
        host.cacheAd(config);
        String base = host.server.getBaseUrl();
        host.playerKnows("/media/video.mp4", "TELLALIN_CARDS", VIDEO_MS);

        TellalinAdActivity activity = host.showAd(config).get();
        View screen = activity.getWindow().getDecorView();

        // the start card's image comes from the stand-in and is shown with its view tracker
        host.waitForRequest("GET /cards/t/start-view");
        // The image is fetched exactly once. Showing the card and clicking it do not request it
        // again.
        assertEquals(1, host.server.requestsWith("GET /vr/hotspot.png").size());
        View image = screen.findViewWithTag("tellalin_tag_img_view_ad");
        assertEquals(View.VISIBLE, image.getVisibility());

        // a click is routed by its scheme (share) and tracked; the card's timer keeps running
        image.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Hello", share.getStringExtra(Intent.EXTRA_TEXT));
        host.waitForRequest("GET /cards/t/start-click");

        // the 3 s timer closes the card and the video starts
        TestHost.idleFor(3100);
        host.waitForRequest("GET /cards/t/start-close");
        // The video starts only once its surface is up, and only then is onAdDisplayed reported.
        TestHost.surfaceUp(screen);
        host.waitFor("onAdDisplayed: cards");

        // the HTML end card is fetched while the video plays (prefetch from 0 %)
        TestHost.idleFor(500);
        // Polls for up to 10 s. Card 2 is the end card, and its HTML must be in the ad data before
        // the video ends.
        assertTrue("the end card was not prefetched",
                TestHost.within(10000, () -> activity.getAdData().getCard(2).getHtml().contains("end card")));
        // With the 500 ms above, this idles past the video's full length, so playback completes.
        TestHost.idleFor(VIDEO_MS);
        host.waitFor("onAdCompleted: cards");

        // the end card shows the prefetched page and fires its fetch and view trackers
        WebView webView = TestHost.findView(screen, WebView.class);
        ShadowWebView page = shadowOf(webView);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains(">end card</a>"));
        host.waitForRequest("GET /cards/t/end-fetch");
        // The page finish is signalled by hand, because the shadow WebView loads nothing. The end
        // card's view tracker waits for this signal.
        page.getWebViewClient().onPageFinished(webView, base + "/cards/");
        host.waitForRequest("GET /cards/t/end-view");
        // The only fetch was the prefetch. Showing the card reuses the page rather than requesting
        // it again.
        assertEquals(1, host.server.requestsWith("GET /cards/end.html").size());

        // a link on the page opens in the browser and is tracked as a card click
        page.getWebViewClient().shouldOverrideUrlLoading(webView, base + "/cards/landing");
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(Uri.parse(base + "/cards/landing"), landing.getData());
        host.waitForRequest("GET /cards/t/end-click");

        // the page closes the card through its interface, on the bridge's thread; the close runs on
        // the main thread and ends the ad
        assertFalse(host.getReports().contains("onAdClosed: cards"));
        // JavaScript interfaces are called off the main thread, so the call is made from a thread
        // of its own. join() makes sure it has returned before the checks below.
        Thread bridge = new Thread(() -> {
            try {
                TestHost.callBridge(webView, "Android", "closeVideoActivity");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        bridge.start();
        bridge.join();
        // Just after the bridge call the activity is not yet finishing. The close only happens
        // once the main thread runs, which waitFor lets happen.
        assertFalse(activity.isFinishing());
        host.waitFor("onAdClosed: cards");
        host.waitForRequest("GET /cards/t/end-close");
        assertTrue(activity.isFinishing());
        // After the two start reports, exactly these three reports must follow, in this order.
        assertEquals(Arrays.asList("onAdDisplayed: cards", "onAdCompleted: cards", "onAdClosed: cards"),
                host.getReports().subList(2, host.getReports().size()));
    }

    /**
     * A card page that was not fetched ahead is fetched from its URL when the card shows; the
     * MRAID close command then leads on to the video.
     */
    @Test
    public void htmlStartCardIsFetchedWhenShownAndClosesIntoTheVideo() throws Exception {
        host.startSdkAndWait("/cards/init.json");
        AdConfig config = TestHost.placement("htmlstart", false);
        host.cacheAd(config);

        View screen = host.showAd(config).get().getWindow().getDecorView();
        WebView webView = TestHost.findView(screen, WebView.class);
        ShadowWebView page = shadowOf(webView);
        // This card was not prefetched, so its page is requested only now that the card shows.
        host.waitForRequest("GET /cards/start.html");
        // The fetched page reaches the WebView asynchronously, so the test polls for up to 10 s.
        assertTrue(TestHost.within(10000, () -> page.getLastLoadDataWithBaseURL() != null));
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("start card"));
        page.getWebViewClient().onPageFinished(webView, "");
        host.waitForRequest("GET /cards/t/html-start-view");

        // The MRAID close URL goes through the same client as page links, and it ends the card.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "mraid://close");
        host.waitForRequest("GET /cards/t/html-start-close");
        TestHost.idle();
        // A SurfaceView on screen shows that the video screen followed the card.
        assertTrue(TestHost.findView(screen, SurfaceView.class) != null);
    }

    /**
     * An image or HTML card that the campaign lacks closes instead of failing.
     */
    @Test
    public void aCardTheCampaignLacksCloses() throws Exception {
        // The activity is built but not set up, which is enough to construct the cards.
        TellalinAdActivity activity = Robolectric.buildActivity(TellalinAdActivity.class).get();
        // No cards are added to this campaign, so neither card finds its data.
        AdCampaign campaign = AdCampaignFactory.create(2);
        List<String> heard = new ArrayList<String>();
        // Records the name of every callback method called and returns null from each of them.
        ImageCardCallback screen = (ImageCardCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ImageCardCallback.class}, (proxy, method, args) -> heard.add(method.getName()) ? null : null);

        new ImageCard(activity, true, screen, campaign).showCard();
        ImageCardViewer viewer = new ImageCardViewer(activity, 2, screen, campaign);
        viewer.createView();
        viewer.loadContent();
        // Each card reports one close and nothing else.
        assertEquals(Arrays.asList("onAdClosed", "onAdClosed"), heard);
    }

    /**
     * BaseCard.handleClick sends each scheme to its own action; a start card's calendar event goes
     * to the calendar app.
     */
    @Test
    public void cardClicksAreRoutedByScheme() throws Exception {
        // setup() lets the activity start activities, and the shadow records them for
        // getNextStartedActivity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        AdCampaign campaign = AdCampaignFactory.create(2);
        CardData card = new CardData();
        card.setId("startCard");
        CalendarData event = new CalendarData();
        event.setTitle("Launch");
        // Only a begin time above 0 is checked below, so the result of converting this string does
        // not depend on the time zone.
        event.setStartTime("2030-01-02 10:00");
        card.setCalendarData(event);
        // This gives the calendar action below, made for the start card, an event to read.
        campaign.getCards().add(card);
        TestCard testCard = new TestCard(activity, campaign);
        AdActionListener.AdType start = AdActionListener.AdType.AD_TYPE_START_CARD;

        testCard.handleClick("tel:5550100", start);
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5550100"), dial.getData());

        testCard.handleClick("sms://5550100", start);
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("sms:5550100"), sms.getData());

        // Query parameters are percent-decoded: "Hi%20there" becomes the subject "Hi there".
        testCard.handleClick("mailto:info@example.com?subject=Hi%20there&body=Come", start);
        Intent mail = shadow.getNextStartedActivity();
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Come", mail.getStringExtra(Intent.EXTRA_TEXT));

        // This scheme is bound to one app's package. The share scheme below leaves the package
        // unset.
        testCard.handleClick("whatsapp:body=Hello", start);
        Intent whatsApp = shadow.getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals("Hello", whatsApp.getStringExtra(Intent.EXTRA_TEXT));

        testCard.handleClick("share:body=Look", start);
        Intent share = shadow.getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertNull(share.getPackage());
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT));

        // an intent: URL that nothing on the device handles is dropped
        testCard.handleClick("intent://open#Intent;scheme=nothing;end", start);
        assertNull(shadow.getNextStartedActivity());

        testCard.handleClick("https://example.com/offer", start);
        // A plain https link opens as a view of the same URI.
        assertEquals(Uri.parse("https://example.com/offer"), shadow.getNextStartedActivity().getData());

        testCard.addCalendarEvent();
        Intent calendar = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Launch", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // The begin time is only required to be positive, since its exact value depends on the
        // time zone.
        assertTrue(calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > 0);
    }

    /**
     * A card as the screens build them, with nothing of its own but access to the calendar action.
     */
    private static class TestCard extends BaseCard {
        TestCard(Activity activity, AdCampaign campaign) {
            super(activity);
            setAdCampaign(campaign);
        }

        /**
         * Gives the test access to the calendar action.
         */
        void addCalendarEvent() {
            handleAction(AdActionListener.Action.ACTION_ADD_CALENDAR, "", AdActionListener.AdType.AD_TYPE_START_CARD);
        }

        /**
         * The timer and lifecycle hooks do nothing, because only clicks are exercised here.
         */
        @Override
        protected void onTimerTick(long timeMillisecond) {
        }

        @Override
        protected void onTimerFinished() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onCloseRequested() {
        }

        @Override
        public AdOverlay createJsInterface() {
            // This card has no page, so it needs no JavaScript interface.
            return null;
        }
    }
}
