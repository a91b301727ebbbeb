/*
 * Shows a campaign's start or end card as a single image with an optional countdown. The
 * constructor picks the card and its trackers; showCard then decodes a cached image or downloads
 * it. onImageShown starts the timer from the card's duration, fires the view tracker and reports
 * the display. A click either adds a calendar event or goes through handleClick, and every close
 * path goes through closeCard, which stops the timer, fires the close tracker and reports the
 * close.
 */
package com.tellalin.sdk.userinterface.card;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.TellalinAdActivity;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.Card;
import com.tellalin.sdk.net.ImageDownloader;
import com.tellalin.sdk.userinterface.card.overlay.AdOverlay;
import com.tellalin.sdk.userinterface.view.layout.TellalinImageLayout;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.utils.HttpClient;
import com.tellalin.sdk.utils.StringUtils;

import java.io.File;

public class ImageCard extends BaseCard {
    private Card currentCard;
    private ImageCardCallback callback;

    /**
     * The campaign must be set before loadCard, because loadCard reads it to pick the card.
     */
    public ImageCard(Context context, boolean isStartCard, ImageCardCallback callback, AdCampaign adcampaign) {
        super(context);
        super.setAdCampaign(adcampaign);
        this.callback = callback;
        loadCard(isStartCard);
    }

    /**
     * Trackers are looked up by the event's description string; a missing key yields no list,
     * which trackUrls ignores.
     */
    private void trackEvent(TellalinEvents event) {
        if (eventUrls != null) {
            trackUrls(eventUrls.get(event.getDescription()));
        }
    }

    private void downloadImage(String url) {
        ImageDownloader imageDownloader = new ImageDownloader(this.context.getApplicationContext(), url, new ImageDownloader.Listener() {
            public void onLoaded(Bitmap bitmap) {

                ImageCard.this.callback.showProgress(false);
                ImageCard.this.callback.showImage(bitmap);
                ImageCard.this.onImageShown();
            }

            @Override
            public void onFailure(String message) {
                Logger.e(message);
                // A failed download closes the card instead of leaving the progress view on
                // screen.
                ImageCard.this.closeCard();
            }

            @Override
            public void onComplete(Object object) {
                // The download result is cast to Bitmap and handled the same way as a cached
                // image.
                onLoaded((Bitmap) object);
            }
        });
        imageDownloader.execute();
    }

    /**
     * Card 1 is the start card and card 2 is the end card. A missing card leaves currentCard null,
     * so showCard fails and closes the card.
     */
    private void loadCard(boolean showStartCard) {
        if (showStartCard) {
            this.currentCard = this.adCampaign.getCard(1);
        } else {
            this.currentCard = this.adCampaign.getCard(2);
        }
        if (this.currentCard != null) {
            this.eventUrls = this.currentCard.getTrackers();
        }
    }

    /**
     * Returns the cached file path only if the file exists, otherwise an empty string. The context
     * must be a TellalinAdActivity to read the image variant. A failed cast is logged and the method
     * falls back to an empty string.
     */
    private String getCachedImagePath() {
        String cacheDirPath = CacheFileUtils.getImageFolderName(AdManager.getInstance().getApplicationId());
        String path = null;
        try {
            path = currentCard.getCachedFilePath(context.getApplicationContext(), cacheDirPath, ((TellalinAdActivity) context).getImageVariant());
            File file = new File(path);
            if (file.exists()) {
                return path;
            }
        } catch (Exception exception) {
            Logger.printStackTrace(exception);
        }
        return "";
    }

    private void addCalendar() {
        try {
            // The ad type picks card 1 or card 2 for the calendar event, matching this card's
            // type.
            handleAction(AdActionListener.Action.ACTION_ADD_CALENDAR, "", getAdType());
            if (1 == this.currentCard.getCardType()) {
                trackEvent(TellalinEvents.VIDEO_EVENT_START_CARD_CALENDAR_ADDED);
            } else {
                trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_CALENDAR_ADDED);
            }
            // Adding the event also closes the card, so its close tracker fires right after the
            // calendar tracker.
            closeCard();
        } catch (Exception e) {
            Logger.printStackTrace("Image Card Add Event Calendar Failed", e);
        }
    }

    private void onImageShown() {
        this.callback.showProgress(false);
        // The duration is in seconds, so 5 gives a 5000 ms countdown; zero or less starts no
        // timer, and the card stays until closed.
        if (this.currentCard.getDuration() > 0L) {
            this.remainingMillis = this.currentCard.getDuration() * 1000L;
            startTimer(this.remainingMillis);
        }
        if (1 == this.currentCard.getCardType()) {
            trackEvent(TellalinEvents.VIDEO_EVENT_START_CARD_VIEW);
        } else {
            trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_VIEW);
        }
        // Reported after the view tracker, for both the cached path and the downloaded path.
        this.callback.onAdDisplayed();
    }

    public View createView() {
        return new TellalinImageLayout(this.context);
    }

    @Override
    protected void onTimerTick(long timeRemaining) {
    }

    public void onCardClick(View v) {
        // Only the image and close tags are handled; views with any other tag are ignored.
        switch ((String) v.getTag()) {
            case "tellalin_tag_img_view_ad":
                try {
                    // A calendar event takes precedence over the click URL. In both cases the
                    // click tracker fires afterwards, even after addCalendar has closed the card.
                    if (currentCard.getCalendarEvent() != null) {
                        addCalendar();
                    } else {
                        handleClick(currentCard.getClickUrl(), getAdType());
                    }
                    if (1 == this.currentCard.getCardType()) {
                        trackEvent(TellalinEvents.VIDEO_EVENT_START_CARD_CLICK);

                    } else {
                        trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK);
                    }

                } catch (Throwable e) {
                    Logger.printStackTrace("Image Card Click Failed", e);
                }
                break;
            case "tellalin_tag_img_btn_close":
                closeCard();
                break;
        }
    }

    @Override
    protected void onTimerFinished() {
        closeCard();
    }

    public void showCard() {
        try {
            String url = currentCard.getContentUrl();
            if (StringUtils.isValidString(url) && HttpClient.isValidUrl(url)) {
                String cachedImagePath = getCachedImagePath();
                if (StringUtils.isValidString(cachedImagePath)) {
                    // A cached image is decoded on the calling thread and shown at once; otherwise
                    // the download runs and a progress view shows until it ends.
                    Bitmap bitmap = BitmapFactory.decodeFile(cachedImagePath);
                    this.callback.showImage(bitmap);
                    onImageShown();
                } else {
                    downloadImage(url);
                    this.callback.showProgress(true);
                }
            } else {
                Logger.e("no image card is available!");
                closeCard();
            }

        } catch (Throwable e) {
            Logger.printStackTrace("Image Card Show Failed", e);
            closeCard();
        }
    }

    @Override
    public AdOverlay createJsInterface() {
        // Image cards have no script overlay, so none is provided.
        return null;
    }

    public void closeCard() {
        stopTimer();
        // a card the campaign lacks has no close tracker, but still closes
        if (this.currentCard != null) {
            if (1 == this.currentCard.getCardType()) {
                trackEvent(TellalinEvents.VIDEO_EVENT_START_CARD_CLOSE);
            } else {
                trackEvent(TellalinEvents.VIDEO_EVENT_END_CARD_CLOSE);
            }
        }
        // Reports the close with false in every case, whether it comes from a click, the timer, a
        // failure or a close request.
        this.callback.onAdClosed(false);
    }

    @Override
    public void onPause() {
        // Pause and resume act only after the first tick. For example, a 10 s card paused with
        // 6400 ms left resumes with startTimer(6400).
        if (this.hasTicked) {
            stopTimer();
        }
    }

    @Override
    public void onResume() {
        if (this.hasTicked) {
            startTimer(this.remainingMillis);
        }
    }

    @Override
    public void onCloseRequested() {
        closeCard();
    }

    public AdActionListener.AdType getAdType() {
        // Card type 1 is the start card; every other type is treated as an end card.
        return (currentCard.getCardType() == 1) ? AdActionListener.AdType.AD_TYPE_START_CARD : AdActionListener.AdType.AD_TYPE_END_CARD;
    }
}
