/*
 * Shows one start or end card of an ad campaign in an MRAID web view and reports its view, click
 * and close trackers. The host calls createView first, which builds the
 * MraidInterstitialController, and then loadContent, which either loads the card's inline HTML or
 * fetches the page from the card's content URL. When the controller reports the page loaded,
 * onAdLoaded shows the card, starts its countdown if the card has a duration, and tells the shared
 * AdActionListener that the card is displayed. Timer expiry, a close request, a failed fetch and
 * the page's closeVideoActivity call all end in closeCard, which stops the controller's listeners
 * and reports the close.
 */
package com.tellalin.sdk.userinterface.card;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.tellalin.nexagemraid.CardCallback;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.Card;
import com.tellalin.sdk.userinterface.card.overlay.AdOverlay;
import com.tellalin.sdk.utils.DeviceInfo;
import com.tellalin.sdk.utils.Validator;

public class ImageCardViewer extends BaseCard implements CardCallback, CardLifecycleListener {

    /**
     * Static, so every instance reads the index passed to the most recently built indexed viewer.
     * The three-argument constructor leaves it unchanged.
     */
    private static int cardIndex;
    protected AdConfig adConfig;
    protected AdNetworkInfo networkInfo;
    MraidInterstitialController mraidController;
    /**
     * Also static: each new viewer replaces the listener that every live viewer reports to.
     */
    static AdActionListener cardListener;
    private Card card;

    /**
     * Loads the card at this index from the campaign straight away, so its trackers are in place
     * before any event fires.
     */
    public ImageCardViewer(Context context, int index, AdActionListener listener, AdCampaign adCampaign) {
        super(context);
        super.setAdCampaign(adCampaign);
        cardListener = listener;
        cardIndex = index;
        // The context must be a TellalinAdActivity; any other context throws ClassCastException here.
        adConfig = ((TellalinAdActivity) context).getAdConfig();
        networkInfo = ((TellalinAdActivity) context).getAdNetworkInfo();
        loadCard();
    }

    /**
     * Sets neither the index nor the card. For this class, loadContent later loads the card at
     * whatever cardIndex holds at that point.
     */
    public ImageCardViewer(Context context, AdActionListener listener, AdCampaign adCampaign) {
        super(context);
        super.setAdCampaign(adCampaign);
        cardListener = listener;
        adConfig = ((TellalinAdActivity) context).getAdConfig();
        networkInfo = ((TellalinAdActivity) context).getAdNetworkInfo();
    }

    /**
     * When the campaign has no card at cardIndex, card stays null and the trackers are not
     * replaced.
     */
    private void loadCard() {
        adConfig = ((TellalinAdActivity) context).getAdConfig();
        card = adCampaign.getCard(cardIndex);
        if (card != null) {
            eventUrls = card.getTrackers();
        }
    }

    /**
     * The duration is in seconds: a duration of 5 starts a 5000 ms countdown, and onTimerFinished
     * then closes the card. A duration of zero or less starts no countdown, and the card stays up
     * until something closes it.
     */
    private void showCard() {
        if (card.getDuration() > 0L) {
            remainingMillis = card.getDuration() * 1000L;
            startTimer(remainingMillis);
        }
        // card type 1 is the start card, anything else the end card
        if (1 == card.getCardType())
            fireEvent(TellalinEvents.VIDEO_EVENT_START_CARD_VIEW);
        else fireEvent(TellalinEvents.VIDEO_EVENT_END_CARD_VIEW);
        cardListener.onAdDisplayed();
    }

    /**
     * Chooses the click tracker by card type, the same way showCard chooses the view tracker.
     */
    private void fireCardClick() {
        if (1 == card.getCardType())
            fireEvent(TellalinEvents.VIDEO_EVENT_START_CARD_CLICK);
        else fireEvent(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK);
    }

    /**
     * The controller calls this once the page has loaded, so a card counts as shown at load time.
     */
    @Override
    public void onAdLoaded() {
        showCard();
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAdClicked() {
        fireCardClick();
    }

    @Override
    public void onAdClosed() {
        closeCard();
    }

    /**
     * Pause and resume only affect the countdown once it has ticked. Resume restarts it from
     * remainingMillis as the base class holds it.
     */
    @Override
    public void onPause() {
        if (hasTicked) {
            stopTimer();
        }
    }

    @Override
    public void onResume() {
        if (hasTicked) {
            startTimer(remainingMillis);
        }
    }

    @Override
    public void onCloseRequested() {
        closeCard();
    }

    @Override
    public AdOverlay createJsInterface() {
        return new ImageCardJsInterface(context);
    }

    @Override
    protected void onTimerTick(long millis) {
    }

    @Override
    protected void onTimerFinished() {
        closeCard();
    }

    @Override
    public View createView() {
        if (context instanceof TellalinAdActivity && ((TellalinAdActivity) context).isAnalyserEnabled()) {
            // The analyser's audit id is the offer id, an underscore and the card index: offer
            // "abc" at index 2 gives "abc_2". The last argument, 1, is the mode the controller
            // keeps; only modes 2 and 3 get the info button.
            String cardId = this.adCampaign.getOfferId() + '_' + cardIndex;
            mraidController = new MraidInterstitialController(context, true, true, cardId, 1);
        } else {
            mraidController = new MraidInterstitialController(context, true, 1);
        }
        // Registering this viewer sends the controller's load, show, click, close and intent
        // callbacks here.
        mraidController.setListener(this);
        return mraidController.getView();
    }

    @Override
    public void loadContent() {
        // Requires createView to have run first, because every branch below uses mraidController.
        if (card == null) {
            loadCard();
        }
        try {
            String html = card.getHtml();
            // Inline HTML is loaded directly and reported as an end-card fetch, whatever the card
            // type.
            if (Validator.isUsableString(html)) {
                mraidController.loadInterstitial(html, this.adCampaign.getInterstitialBaseUrl(), this);
                fireEvent(TellalinEvents.VIDEO_EVENT_END_CARD_FETCH);
            } else {
                // Without inline HTML the page is fetched from the card's URL. Only when the
                // analyser is on and there is no network is an empty page loaded instead.
                if (((TellalinAdActivity) context).isAnalyserEnabled()) {
                    if (DeviceInfo.isNetworkConnected(context)) {
                        mraidController.fetchContent(card.getContentUrl(), this.adCampaign.getInterstitialBaseUrl(), this);
                    } else {
                        mraidController.loadInterstitial("", this.adCampaign.getInterstitialBaseUrl(), this);
                    }
                } else {
                    mraidController.fetchContent(card.getContentUrl(), this.adCampaign.getInterstitialBaseUrl(), this);
                }
            }
        } catch (Throwable t) {
            // Any failure, including a null card, is logged and the card is closed.
            Logger.printStackTrace("Show HTML card failed", t);
            closeCard();
        }
    }

    void fireEvent(TellalinEvents eventType) {
        if (eventUrls != null) {
            // Trackers are looked up by the event's description string; an event with no entry
            // passes null to trackUrls.
            trackUrls(eventUrls.get(eventType.getDescription()));
        }
    }

    public void closeCard() {
        stopTimer();
        // a card the campaign lacks has no close tracker, but still closes
        if (card != null) {
            if (1 == card.getCardType())
                fireEvent(TellalinEvents.VIDEO_EVENT_START_CARD_CLOSE);
            else fireEvent(TellalinEvents.VIDEO_EVENT_END_CARD_CLOSE);
        }
        // The web view is paused, and the sensors, location tracking and network receiver are
        // stopped, before the listener hears of the close. The listener always gets false here.
        mraidController.pauseView();
        mraidController.stopListeners();
        cardListener.onAdClosed(false);
    }

    @Override
    public void openIntent(String url) {
        // Reached through the controller's mraidNativeFeatureOpenIntent. The card's package name
        // goes to the intent launcher along with the URL.
        mraidController.openCardAction(url, card.getPackageName());
    }

    /**
     * Object returned by createJsInterface for the page to call. Its only exposed method ends the
     * card.
     */
    class ImageCardJsInterface implements AdOverlay {
        Context context;

        ImageCardJsInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void closeVideoActivity() {
            Logger.i("ImageCardViewer Closed");
            // the page's call comes on the bridge's thread; the close touches the views
            ((TellalinAdActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeCard();
                }
            });
        }
    }

}
