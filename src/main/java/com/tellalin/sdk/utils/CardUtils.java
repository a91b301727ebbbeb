/*
 * Turns a parsed VAST response held by an AdCampaignData into card entries appended to that
 * campaign's card list. addTrackerCards walks the parser's extension cards and copies their
 * trackers, click and view tracking, duration, click-through, URL and JSON custom data into new
 * CardItem objects. addMediaCards builds type-2 image or HTML cards from companion ads. Both
 * methods add to adCampaignData.getCards() in place, so that list must be non-null.
 * addTrackerCards skips an extension end card when getCard(2) already returns one. hasCard reports
 * whether a campaign holds a card of a given non-zero type.
 */
package com.tellalin.sdk.utils;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.CalendarData;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCampaignData;
import com.tellalin.sdk.models.adcampaign.Card;
import com.tellalin.sdk.models.adcampaign.CardItem;
import com.tellalin.vast.VastParser.CompanionAd;
import com.tellalin.vast.VastParser;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Merges vast with existing campaign to prefill media_type, end card image urls
 */
public class CardUtils {

    /**
     * @param adCampaignData fill up cards from
     *                       <extension type="card"> and
     *                       <companion> tracker,media url,
     */
    public static void addTrackerCards(AdCampaignData adCampaignData) {
        // Only extension cards with a valid URL produce a card; the rest are skipped without
        // logging.
        for (VastParser.Card vastCard : adCampaignData.getVastParser().getCards()) {
            if (StringUtils.isValidString(vastCard.getUrl())) {
                // A fresh HashMap is built so the end-card click and view entries added below go
                // into this copy rather than the parser's own map.
                Map<String, List<String>> trackers = new HashMap<>(vastCard.getTrackers());
                //for cards
                if (trackers.size() > 0) {
                    // Only the parser's trackers are logged; the click and view lists merged in
                    // afterwards are not.
                    Logger.logTracker("Card Trackers:Begin");
                    for (String event : trackers.keySet()) {
                        for (int i = 0; i < trackers.get(event).size(); i++) {
                            Logger.logTracker("Trackers:" + event + ":" + trackers.get(event).get(i).trim());
                        }
                    }
                    Logger.logTracker("Card Trackers:End");
                }
                // A null or empty list leaves any existing entry under that event key untouched,
                // while a non-empty list replaces it.
                if (null != vastCard.getClickTrackings() && vastCard.getClickTrackings().size() > 0) {
                    trackers.put(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK.getDescription(), vastCard.getClickTrackings());
                }
                if (null != vastCard.getViewTrackings() && vastCard.getViewTrackings().size() > 0) {
                    trackers.put(TellalinEvents.VIDEO_EVENT_END_CARD_VIEW.getDescription(), vastCard.getViewTrackings());
                }
                Card card = new CardItem();
                String vastCardId = vastCard.getId();
                // vastCard.getDuration() must be non-null here.
                card.setDuration(vastCard.getDuration().getSeconds());
                card.setClickThrough(vastCard.getClickThrough());
                if (StringUtils.isValidString(vastCard.getUrl())) {
                    card.setUrl(vastCard.getUrl());
                }
                // Ids are matched ignoring case: "startCard" gives type 1, "endCard" gives type 2,
                // and any other id leaves the type unset on the new CardItem.
                if ("startCard".equalsIgnoreCase(vastCardId)) {
                    card.setType(1);
                } else if ("endCard".equalsIgnoreCase(vastCardId)) {
                    // An extension end card is dropped when the campaign already returns a card
                    // from getCard(2), so the end card already present is kept instead of this
                    // one.
                    if (adCampaignData.getCards() != null && adCampaignData.getCards().size() > 0) {
                        if (adCampaignData.getCard(2) != null) {
                            continue;
                        }
                    }
                    card.setType(2);
                }
                String creativeType = vastCard.getCreativeType();
                card.setCreativeType(creativeType);
                card.setTrackers(trackers);
                try {
                    if (StringUtils.isValidString(vastCard.getCustomData())) {
                        JSONObject customData = new JSONObject(vastCard.getCustomData());
                        // fallback_url and prefetch_threshold are read only for end cards that
                        // have a creative type; a missing threshold becomes 100.
                        if (StringUtils.isValidString(creativeType) && 2 == card.getCardType()) {
                            card.setFallbackUrl(customData.optString("fallback_url", "").trim());
                            card.setPrefetchThreshold(customData.optInt("prefetch_threshold", 100));
                        }
                        String type = customData.optString("type", "").trim();
                        // The type key is matched ignoring case, so "Calendar" also builds
                        // CalendarData, and any missing calendar key becomes an empty string.
                        if (StringUtils.isValidString(type) && "calendar".equalsIgnoreCase(type)) {
                            CalendarData calendarData = new CalendarData();
                            calendarData.setTitle(customData.optString("title", "").trim());
                            calendarData.setDescription(customData.optString("description", "").trim());
                            calendarData.setFrequencyCount(customData.optString("frequency_count", "").trim());
                            calendarData.setFrequency(customData.optString("frequency", "").trim());
                            calendarData.setStartTime(customData.optString("start_time", "").trim());
                            calendarData.setEndTime(customData.optString("end_time", "").trim());
                            card.setCalendarData(calendarData);
                        }
                    }
                } catch (Exception e) {
                    // Malformed custom data is only logged: the card is still added below, keeping
                    // whatever fields were set before the failure.
                    Logger.printStackTrace("Could not process card custom data", e);
                }
                // Cards are appended in parser order after any cards already in the list.
                adCampaignData.getCards().add(card);
            }
        }
    }

    /**
     * A null campaign, a missing card and a card whose type is 0 all count as absent.
     */
    public static boolean hasCard(AdCampaign aCampaign, int cardType) {
        if (aCampaign != null) {
            Card card = aCampaign.getCard(cardType);
            return (card != null && (card.getCardType() != 0));
        }
        return false;
    }

    /**
     * @param adCampaignData static (media=image) and html end-cards from companion ads
     */
    public static void addMediaCards(AdCampaignData adCampaignData) {
        // Sorting happens in place on the parser's own list using the companion ads' natural
        // ordering, so cards are appended in that order.
        if (adCampaignData.getVastParser().getCompanionAds().size() > 0) {
            Collections.sort(adCampaignData.getVastParser().getCompanionAds());
        }
        for (CompanionAd inLineCompanionAd : adCampaignData.getVastParser().getCompanionAds()) {
            // A usable static resource takes precedence; the HTML resource is used only when the
            // static one is not usable.
            if (Validator.isUsableString(inLineCompanionAd.getStaticResource())) {
                // Creative types containing the substring swf are skipped without adding a card;
                // the check is case-sensitive.
                if (Validator.isUsableString(inLineCompanionAd.getCreativeType()) && inLineCompanionAd.getCreativeType().contains("swf")) {
                    continue;
                }
                CardItem cardItem = new CardItem();
                cardItem.setCreativeType("image");
                cardItem.setUrl(inLineCompanionAd.getStaticResource().trim());
                cardItem.setType(2);
                cardItem.setClickThrough(inLineCompanionAd.getClickThrough());
                Map<String, List<String>> trackerData = inLineCompanionAd.getTrackingEvents();
                // The click list is put into the map returned by getTrackingEvents(), replacing
                // any entry already stored under the end-card click key.
                trackerData.put(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK.getDescription(), inLineCompanionAd.getClickTrackings());
                cardItem.setTrackers(trackerData);
                adCampaignData.getCards().add(cardItem);
            } else if (Validator.isUsableString(inLineCompanionAd.getHtmlResource())) {
                CardItem cardItem = new CardItem();
                cardItem.setCreativeType("html");
                // A trimmed value that passes isValidUrl is stored as the card URL; otherwise the
                // untrimmed markup is kept as inline HTML.
                if (Validator.isValidUrl(inLineCompanionAd.getHtmlResource().trim())) {
                    cardItem.setUrl(inLineCompanionAd.getHtmlResource().trim());
                } else {
                    cardItem.setHtml(inLineCompanionAd.getHtmlResource());
                }
                cardItem.setType(2);
                cardItem.setClickThrough(inLineCompanionAd.getClickThrough());
                Map<String, List<String>> trackerData = inLineCompanionAd.getTrackingEvents();
                trackerData.put(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK.getDescription(), inLineCompanionAd.getClickTrackings());
                cardItem.setTrackers(trackerData);
                adCampaignData.getCards().add(cardItem);
            }
        }
    }
}
