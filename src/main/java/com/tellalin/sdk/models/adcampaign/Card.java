package com.tellalin.sdk.models.adcampaign;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.models.CalendarData;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.utils.Validator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A start card (type 1) or end card (type 2) shown around the video: an image or an HTML page.
 */
public abstract class Card implements Serializable {
    public static final int CREATIVE_TYPE_IMAGE = 1;
    public static final int CREATIVE_TYPE_HTML = 2;

    /**
     * No default: the id is null until set.
     */
    private String id;
    /**
     * 0 until setType is called; CardData sets it from the id.
     */
    private int cardType;
    private String contentUrl = "";
    private int creativeType;
    private long duration;
    private String fallbackUrl = "";
    /**
     * With the default of 100, an HTML card is not prefetched; 75 would prefetch it at three
     * quarters of the video.
     */
    private int prefetchThreshold = 100;
    private CalendarData calendarData;
    private Map<String, List<String>> trackers = new HashMap<>();
    /**
     * Text fields start as "" so an unset value reads as empty, not null.
     */
    private String clickThrough = "";
    private String packageName = "";
    private String cachedHtmlPath = "";
    /**
     * Protected so CardItem can set inline markup; other cards keep "" and fall back to the cached
     * file.
     */
    protected String html = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * 1 for the start card, 2 for the end card, 0 when unknown.
     */
    public int getCardType() {
        return cardType;
    }

    public void setType(int cardType) {
        this.cardType = cardType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    /**
     * CREATIVE_TYPE_IMAGE, CREATIVE_TYPE_HTML, or 0 for any other creative type.
     */
    public int getCreativeType() {
        return creativeType;
    }

    /**
     * Takes the creative type names the parsers set: "image" or "html".
     */
    public void setCreativeType(String creativeType) {
        // Case is ignored, so "IMAGE" and "Html" also match; null gives 0 without an exception.
        if ("image".equalsIgnoreCase(creativeType)) {
            this.creativeType = CREATIVE_TYPE_IMAGE;
        } else if ("html".equalsIgnoreCase(creativeType)) {
            this.creativeType = CREATIVE_TYPE_HTML;
        } else {
            this.creativeType = 0;
        }
    }

    /**
     * In seconds; 0 means the card does not close by itself.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    /**
     * Video progress in percent at which an HTML card is downloaded ahead; 100 means no prefetch.
     */
    public int getPrefetchThreshold() {
        return prefetchThreshold;
    }

    public void setPrefetchThreshold(int prefetchThreshold) {
        this.prefetchThreshold = prefetchThreshold;
    }

    public CalendarData getCalendarEvent() {
        return calendarData;
    }

    public void setCalendarData(CalendarData calendarData) {
        this.calendarData = calendarData;
    }

    /**
     * Tracker urls by event name; never null, and callers add to it.
     */
    public Map<String, List<String>> getTrackers() {
        return trackers;
    }

    public void setTrackers(Map<String, List<String>> trackers) {
        this.trackers = trackers;
    }

    public String getClickUrl() {
        return clickThrough;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setCachedHtmlPath(String cachedHtmlPath) {
        this.cachedHtmlPath = cachedHtmlPath;
    }

    /**
     * The card's inline HTML; without it, the HTML prefetched to cachedHtmlPath, if any.
     */
    public String getHtml() {
        // Inline HTML comes first; the file is read only when html is unusable and a path is set,
        // and it is read again on every call.
        if (!Validator.isUsableString(html) && Validator.isUsableString(cachedHtmlPath)) {
            try {
                return CacheFileUtils.readFileToString(cachedHtmlPath);
            } catch (Exception e) {
                // On a read failure the inline html is returned as it is.
                Logger.printStackTrace("Could not read the prefetched card html", e);
            }
        }
        return html;
    }

    /**
     * Where the card image is cached in the given folder; variant is the name tag the cached file
     * carries (see CacheFileUtils.getCachedFilePath).
     */
    public String getCachedFilePath(Context context, String folderName, String variant) throws TellalinException {
        // The path is derived from contentUrl, so setUrl must come before this call.
        return CacheFileUtils.getCachedFilePath(context, contentUrl, folderName, false, variant);
    }
}
