/*
 * Turns an ad server response into a campaign object, either from a JSON body through
 * parseResponse or from a VAST document through parseVastResponse and createCampaign. Both paths
 * first add server-listed invalid cached offer ids to the shared AdManager.expiredOffers
 * collection. The JSON path also writes server settings into the Store singleton before checking
 * the status, then fills an AdCampaignModel key by key, using parseCard, parseExtraActions and
 * parseTrackers for nested data. The VAST path picks one of three campaign setups from flags on
 * the loaded VastParser. Both paths run the in-feed filter hasRichContent only after the campaign
 * is filled, and they report every rejection as a TellalinException whose message is an ErrorCode
 * string or the server's message.
 */
package com.tellalin.sdk.parser;

import android.content.Context;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.analytics.moat.MoatDataHelper;
import com.tellalin.sdk.analytics.partners.NielsenData;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.ErrorCode;
import com.tellalin.sdk.enums.OutStreamType;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.models.CalendarData;
import com.tellalin.sdk.models.CampaignTrackers;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.models.adcampaign.AdCampaignData;
import com.tellalin.sdk.models.adcampaign.AdCampaignFactory;
import com.tellalin.sdk.models.adcampaign.AdCampaignModel;
import com.tellalin.sdk.models.adcampaign.AdCampaignVast;
import com.tellalin.sdk.models.adcampaign.Card;
import com.tellalin.sdk.models.adcampaign.CardData;
import com.tellalin.sdk.session.SessionManager;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.CampaignUtils;
import com.tellalin.sdk.utils.CardUtils;
import com.tellalin.sdk.utils.DurationParser;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.Validator;

import com.tellalin.vast.VastParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields; the state it changes lives elsewhere: Store,
 * AdManager.expiredOffers, and SessionManager for the session id.
 */
public final class CampaignParser {

	/**
	 *
	 * Parse Campaign and generate ads
	 *
	 */
	private static AdCampaign createCampaign(VastParser vastParser, Context context, AdConfig adConfig) throws Exception {
		// Only parseVastResponse calls this, and only after the VAST load reported error code 0; a
		// missing offer id stops the build before any campaign kind is chosen.
		if (!StringUtils.isValidString(vastParser.getAdId())) {

			Logger.e("Invalid offer id !");
			throw new TellalinException(ErrorCode.ERROR_INVALID_OFFER.toString());
		}
		// Every branch below either assigns the factory result here or throws, so nothing reaches
		// the return without going through one of them.
		AdCampaign adCampaign = null;


		Logger.i("Current offer id: " + vastParser.getAdId());

		// Add Trackers to debugging window
		if (vastParser.getTrackers() != null && vastParser.getTrackers().size() > 0) {
			// Prints each tracker url under its event key between Begin and End markers, and only
			// when the parser has at least one key.
			Logger.logTracker("Trackers:Begin");
			for (String key : vastParser.getTrackers().keySet()) {
				for (int i = 0; i < vastParser.getTrackers().get(key).size(); i++) {
					Logger.logTracker("Trackers:" + key + ":" + vastParser.getTrackers().get(key).get(i).trim());
				}
			}
			Logger.logTracker("Trackers:End");
		}

		// The IMA flag is tested first, so a response flagged as both IMA and JS VPAID is built
		// like an IMA campaign, with the same factory code the media-file branch uses.
		if (vastParser.isImaTracking()) {
			AdCampaignData adCampaignData = (AdCampaignData) AdCampaignFactory.create(0);
			adCampaign = adCampaignData;
			adCampaignData.setVastParser(vastParser);
		} else if (vastParser.isJsVpaid()) {
			AdCampaignVast adCampaignData = (AdCampaignVast) AdCampaignFactory.create(1);
			adCampaign = adCampaignData;
			adCampaignData.setVastParser(vastParser);

			// The out-stream and tracking flags are set for every JS VPAID campaign; the partner
			// id is copied only when the analytics value matches the literal on the next line.
			adCampaignData.setOutStreamFlag(true);
			adCampaignData.setMoatFlag(true);

			if ("MOATANALYTICS".equals(vastParser.getAnalytics())) {
				adCampaignData.setMoatPartnerId(vastParser.getAnalyticsKey());
			}
			// A JS VPAID campaign is rejected for any in-feed request without consulting
			// hasRichContent, because it counts as VPAID content regardless.
			if (OutStreamType.IN_FEED == adConfig.outStreamVideoType) {
				throw new TellalinException(ErrorCode.ERROR_INVALID_CAMPAIGN_OUTSTREAM.toString());
			}
		} else {

			// Only the first media file is inspected; the list must exist, its first entry must be
			// non-null and that entry's url must be a valid string.
			if (vastParser.getMediaFiles() != null && vastParser.getMediaFiles().get(0) != null
					&& StringUtils.isValidString(vastParser.getMediaFiles().get(0).getUrl())) {

				try {
					AdCampaignData adCampaignData = (AdCampaignData) AdCampaignFactory.create(0);
					adCampaign = adCampaignData;
					// The parser has to be attached before the helpers below run, because
					// attachNielsenData and the card helpers read their data back through the
					// campaign.
					adCampaignData.setVastParser(vastParser);


					// Moat Analytics
					MoatDataHelper.applyMoatData(adCampaignData);

					attachNielsenData(adCampaignData);
					CampaignUtils.setupCampaign(adCampaignData);

					// Companion ads become media cards and trackers become tracker cards before
					// the in-feed check, so cards added here count as rich content there.
					if (vastParser.getCompanionAds().size() > 0) {
						CardUtils.addMediaCards(adCampaignData);
					}

					//Add trackers as cards
					CardUtils.addTrackerCards(adCampaignData);

					// hasRichContent returns true when the campaign carries a card, overlay,
					// extra action, 360, VPAID, reward or gesture info, so an in-feed request
					// rejects exactly those richer campaigns.
					if (OutStreamType.IN_FEED == adConfig.outStreamVideoType && hasRichContent(adCampaign, adConfig)) {
						throw new TellalinException(ErrorCode.ERROR_INVALID_CAMPAIGN_OUTSTREAM.toString());
					}
					// A 360 campaign is refused with its own error code when the extension library
					// cannot be found on the classpath.
					if (adCampaignData.is360() && !is360Supported()) {
						throw new TellalinException(ErrorCode.ERROR_INVALID_CAMPAIGN_360.toString());
					}
				} catch (Exception e) {
					// A TellalinException raised by the in-feed or 360 checks inside this try is
					// rethrown unchanged so its specific error code survives; any other failure is
					// logged and reported as ERROR_CREATE_VAST.
					if (e instanceof TellalinException) {
						throw e;
					}
					Logger.printStackTrace("Vast Ad Creation failed", e);
					throw new TellalinException(ErrorCode.ERROR_CREATE_VAST.toString());
				}

			} else {
				// Reached when there is no usable first media file and neither the IMA nor the JS
				// VPAID flag is set.
				Logger.e("No Campaign Available !");
				throw new TellalinException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
			}
		}
		return adCampaign;
	}

	/**
	 * Builds one card. Every field is set only when the url is valid, so a card without a url
	 * comes back with no id set and parseResponse drops it. A parse error, including a null array
	 * element, is logged and the card is returned as filled so far.
	 */
	private static Card parseCard(JSONObject cardJSON) {
		Card card = new CardData();
		try {
			String id = cardJSON.optString("id", "").trim();
			String duration = cardJSON.optString("duration", "");
			String url = cardJSON.optString("url", "").trim();
			String creativeType = cardJSON.optString("creativeType", "").trim();

			String type = cardJSON.optString("type", "").trim();

			if (StringUtils.isValidString(url)) {
				card.setUrl(url);
				card.setId(id);
				card.setCreativeType(creativeType);
				// The duration text is converted by DurationParser; the remaining string fields
				// are stored trimmed as received.
				card.setDuration(DurationParser.parseDuration(duration));

				// An HTML creative carries a fallback url and a prefetch threshold
				if (StringUtils.isValidString(creativeType) && Card.CREATIVE_TYPE_HTML == card.getCreativeType()) {
					String defaultUrl = cardJSON.optString("fallback_url", "").trim();
					card.setFallbackUrl(defaultUrl);
					// The prefetch threshold falls back to 100 when the key is absent or not
					// numeric.
					int threshold = cardJSON.optInt("prefetch_threshold", 100);
					card.setPrefetchThreshold(threshold);
				}

				// Calendar values are stored as trimmed strings without validation; the type match
				// ignores case, so "Calendar" also qualifies.
				if (StringUtils.isValidString(type) && "calendar".equalsIgnoreCase(type)) {
					CalendarData calendarData = new CalendarData();
					calendarData.setTitle(cardJSON.optString("title", "").trim());
					calendarData.setDescription(cardJSON.optString("description", "").trim());
					calendarData.setFrequencyCount(cardJSON.optString("frequency_count", "").trim());
					calendarData.setFrequency(cardJSON.optString("frequency", "").trim());
					calendarData.setStartTime(cardJSON.optString("start_time", "").trim());
					calendarData.setEndTime(cardJSON.optString("end_time", "").trim());
					card.setCalendarData(calendarData);
				}

				// Trackers
				Map<String, List<String>> trackers = card.getTrackers();

				// Clicks
				String clicksJSON = cardJSON.optString("clicks").trim();
				// optString returns a nested object as its JSON text, so clicks work whether the
				// server sends an object or a string holding JSON; it is parsed again here.
				if (StringUtils.isValidString(clicksJSON)) {
					JSONObject clicksObject = new JSONObject(clicksJSON);
					card.setClickThrough(clicksObject.optString("clickThrough").trim());

					String clickTrackerJSON = clicksObject.optString("clickTracking").trim();
					if (StringUtils.isValidString(clickTrackerJSON)) {
						JSONArray clickTrackerArray = new JSONArray(clickTrackerJSON);
						List<String> clickTrackers = new ArrayList<String>();
						for (int k = 0; k < clickTrackerArray.length(); k++) {
							clickTrackers.add(clickTrackerArray.optString(k));
						}
						// Click trackers are kept under the end-card click event key, for example
						// {"clickTracking":["u1","u2"]} gives that key the list [u1, u2].
						trackers.put(TellalinEvents.VIDEO_EVENT_END_CARD_CLICK.getDescription(), clickTrackers);
					}
				}

				// CreativeView
				String creativeViewJSON = cardJSON.optString("creativeView").trim();
				if (StringUtils.isValidString(creativeViewJSON)) {
					JSONArray creativeViewArray = new JSONArray(creativeViewJSON);
					List<String> creativeViewTrackers = new ArrayList<String>();
					for (int k = 0; k < creativeViewArray.length(); k++) {
						creativeViewTrackers.add(creativeViewArray.optString(k));
					}
					// Creative-view urls are kept under the end-card view event key.
					trackers.put(TellalinEvents.VIDEO_EVENT_END_CARD_VIEW.getDescription(), creativeViewTrackers);
				}

				// Tracking Events
				String trackingEventsJSON = cardJSON.optString("trackingEvents").trim();
				// Each key whose value is an array becomes one tracker list of trimmed urls; keys
				// with non-array values are skipped.
				if (StringUtils.isValidString(trackingEventsJSON)) {
					JSONObject trackingEvents = new JSONObject(trackingEventsJSON);
					Iterator<?> keys = trackingEvents.keys();

					while (keys.hasNext()) {
						String trackerKey = keys.next().toString();
						JSONArray trackerJSONArray = trackingEvents.optJSONArray(trackerKey);
						if (trackerJSONArray != null) {
							List<String> trackerValues = new ArrayList<String>();
							for (int j = 0; j < trackerJSONArray.length(); j++) {
								trackerValues.add(trackerJSONArray.optString(j).trim());
							}
							// A tracking-event key equal to the click or view event description
							// replaces the list stored above under that key.
							trackers.put(trackerKey, trackerValues);
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.printStackTrace("parsing card failed", e);
		}
		return card;
	}

	/**
	 * Only the first element of "others" is used, and only when status is "1". JSON errors become
	 * ERROR_INVALID_DATA, TellalinExceptions keep their message, and any other failure becomes
	 * ERROR_UNKNOWN.
	 */
	public static AdCampaignModel parseResponse(final String response, Context context, AdNetworkInfo adNetworkInfo, AdConfig adConfig) throws Exception {
		AdCampaignModel campaign = null;

		try {


			JSONObject responseJSON = new JSONObject(response);

			String statusString = responseJSON.optString("status");
			String messageString = responseJSON.optString("message");
			// getJSONArray throws when "others" is missing or not an array, so the response ends
			// as ERROR_INVALID_DATA before any setting is stored.
			JSONArray campaignArray = responseJSON.getJSONArray("others");

			// Settings are written before the status is checked, so a response that yields no
			// campaign still updates Store; passing true keeps the stored border image when no
			// frame is sent.
			storeSettings(context, responseJSON, true);

			String invalidOffersString = responseJSON.optString("invalid_cached_offerids", "").trim();
			if (Validator.isUsableString(invalidOffersString)) {
				try {
					// Splitting on commas keeps empty pieces, so "a1,,b2" gives "a1", "" and "b2",
					// and the empty piece is skipped below; the pieces are not trimmed.
					String[] splits = invalidOffersString.split("\\,");
					List<String> expiredOffers = Arrays.asList(splits);
					for (String entry : expiredOffers) {
						if (Validator.isUsableString(entry)) {
							AdManager.expiredOffers.add(entry);
						}
					}
				} catch (Exception e) {
					Logger.printStackTrace("Could not handle expired offers", e);
				}
			}

			if (campaignArray != null && campaignArray.length() > 0) {
				// A first element that is not a JSON object fails the cast and surfaces as
				// ERROR_UNKNOWN.
				JSONObject campaignObject = (JSONObject) campaignArray.get(0);

				campaign = (AdCampaignModel) AdCampaignFactory.create(2);

				// The status is compared as text, so a numeric 1 read through optString also
				// matches.
				if ("1".equalsIgnoreCase(statusString)) {
					String campaignFormat = campaignObject.optString("campaign_form_type").trim();
					String campaignParam = campaignObject.optString("campaign_form_url", "").trim();

					// For the Tellalin network a form url is required only for "video" campaigns;
					// every other network requires it for every format.
					if (adNetworkInfo.isTellalinNetwork()) {
						if ("video".equalsIgnoreCase(campaignFormat)) {
							if (!StringUtils.isValidString(campaignParam)) {
								throw new TellalinException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
							}
							campaign.setCampaignFormUrl(campaignParam);
						}
					} else {
						if (!StringUtils.isValidString(campaignParam)) {
							throw new TellalinException(ErrorCode.ERROR_NO_CAMPAIGN.toString());
						}
						campaign.setCampaignFormUrl(campaignParam);
					}


					if (adNetworkInfo.isTellalinNetwork()) {
						// Only the Tellalin network needs an offer id; for other networks the
						// offer id, title and video time stay at the model defaults.
						String offerId = campaignObject.optString("offer_id").trim();
						Logger.i("Current offer id: " + offerId);
						if (!StringUtils.isValidString(offerId)) {
							throw new TellalinException(ErrorCode.ERROR_INVALID_OFFER.toString());
						}
						campaign.setOfferId(offerId);

						campaign.setOfferTitle(campaignObject.optString("offer_title", "").trim());
						campaign.setVideoTime(campaignObject.optString("video_time", "").trim());
					}
					campaign.setOverlayUrl(campaignObject.optString("overlay_url", ""));
					// A missing ratio gives 0.0, and a missing overlay url gives an empty string,
					// which hasRichContent does not count as an overlay.
					campaign.setOverlayDimensionRatio((float) campaignObject.optDouble("overlay_dimension_ratio", 0.0));
					campaign.set360Video(campaignObject.optBoolean("Is360Video", false));
					campaign.setVideoPlacementType(campaignObject.optString("VideoPlacementType", ""));

					String cardsJSON = campaignObject.optString("cards", "").trim();
					// Cards are parsed in array order, and only cards that got a valid id are
					// kept, which drops cards without a url as well.
					if (StringUtils.isValidString(cardsJSON)) {
						JSONArray cardsArray = new JSONArray(cardsJSON);
						for (int i = 0; i < cardsArray.length(); i++) {
							Card card = parseCard(cardsArray.optJSONObject(i));
							if (StringUtils.isValidString(card.getId())) {
								campaign.getCards().add(card);
							}
						}
					}

					// The creative format defaults to "MRAID" when absent.
					campaign.setCreativeFormat(campaignObject.optString("creative_format", "MRAID").trim());

					campaign.setGratificationInfo(campaignObject.optString("gratification_info", "").trim());

					// optInt without a default gives 0 when the key is absent or not numeric.
					campaign.setGratificationTime(campaignObject.optInt("gratification_time"));

					if ("interstitial".equalsIgnoreCase(campaignFormat)) {
						String interstitialHtml = campaignObject.optString("interstitial_creative").trim();
						if (!StringUtils.isValidString(interstitialHtml)) {
							Logger.d("Invalid interstitial : " + interstitialHtml);
							throw new TellalinException("Invalid Interstitial !");
						}

						// The placeholder is swapped for the current session id, or removed when
						// there is none; a UUID string has only hex digits and dashes, so it
						// contains no replaceAll replacement metacharacters.
						if (interstitialHtml.contains("[TELLALIN_SESSION_ID]")) {
							UUID sessionId = SessionManager.getSessionId();
							interstitialHtml = interstitialHtml.replaceAll("\\[TELLALIN_SESSION_ID\\]", sessionId != null ? sessionId.toString() : "");
						}

						campaign.setInterstitialCreative(interstitialHtml);

						// A non-rewarded interstitial clears its virtual-currency value to 0, so
						// the reward check in hasRichContent does not count it.
						if (!adConfig.isRewarded) {
							campaign.setVc(0.0F);
						}
					}

					// The webview base url and viewability action are set only when present,
					// leaving the model defaults otherwise.
					String webviewBaseUrl = campaignObject.optString("webview_base_url").trim();
					if (StringUtils.isValidString(webviewBaseUrl)) {
						campaign.setWebviewBaseUrl(webviewBaseUrl);
					}

					String viewabilityAction = campaignObject.optString("viewability_action").trim();
					if (StringUtils.isValidString(viewabilityAction)) {
						campaign.setViewabilityAction(viewabilityAction);
					}

					MoatDataHelper.applyMoatDataFromJson(campaign, campaignObject);


					// Nielsen Data
					try {
						String nielsenKey = campaignObject.optString("nielsen_key").trim();
						String nielsenUrl = campaignObject.optString("nielsen_url").trim();
						String nielsenCi = campaignObject.optString("nielsen_ci").trim();
						String nielsenCa = campaignObject.optString("nielsen_ca").trim();
						String nielsenCreativeId = campaignObject.optString("nielsen_creative_id").trim();
						String nielsenPlacementId = campaignObject.optString("nielsen_placement_id").trim();

						// NielsenData is attached only when key, url, ci and ca are all valid;
						// creative id and placement id may be empty. A failure here is logged and
						// parsing goes on.
						if (StringUtils.isValidString(nielsenKey) && StringUtils.isValidString(nielsenUrl) &&
								StringUtils.isValidString(nielsenCi) && StringUtils.isValidString(nielsenCa)) {
							NielsenData nielsenData = new NielsenData();
							nielsenData.setCa(nielsenCa);
							nielsenData.setCi(nielsenCi);
							nielsenData.setKey(nielsenKey);
							nielsenData.setUrl(nielsenUrl);
							nielsenData.setCreativeId(nielsenCreativeId);
							nielsenData.setPlacementId(nielsenPlacementId);
							campaign.setNielsenData(nielsenData);
						}
					} catch (Exception e) {
						Logger.printStackTrace("Could not parse Nielsen data", e);
					}


					// In-game branding keeps only the first url of each click tracker array;
					// width, height and type default to 0.
					if ("in_game_branding".equalsIgnoreCase(campaignFormat)) {
						campaign.imageUrl = campaignObject.optString("image_url").trim();
						campaign.iconUrl = campaignObject.optString("icon_url").trim();
						campaign.width = campaignObject.optInt("width", 0);
						campaign.height = campaignObject.optInt("height", 0);
						campaign.igaType = campaignObject.optInt("iga_type", 0);

						campaign.igaFUClickUrl = campaignObject.optString("click_thru_url").trim();

						JSONArray clickURLs1Arr = campaignObject.optJSONArray("iga_fu_click1_urls");
						if(clickURLs1Arr != null && clickURLs1Arr.length()>0) {
							campaign.igaFUClickTracker1 = clickURLs1Arr.optString(0);
						}

						JSONArray clickURLs2Arr = campaignObject.optJSONArray("iga_fu_click2_urls");
						if(clickURLs2Arr != null && clickURLs2Arr.length()>0) {
							campaign.igaFUClickTracker2 = clickURLs2Arr.optString(0);
						}
					}

					if (adNetworkInfo.getAdFormat() == AdFormat.BANNER.getValue()) {
						try {
							String refreshSeconds = campaignObject.optString("banner_refresh_rate").trim();
							if (StringUtils.isValidString(refreshSeconds)) {
								// The server sends seconds and the model stores milliseconds, so
								// "30" becomes 30000; a non-numeric value is logged and the
								// refresh rate keeps its default.
								campaign.setBannerRefreshRate(Integer.parseInt(refreshSeconds) * 1000);
							}
						} catch (Exception e) {
							Logger.printStackTrace(e);
						}
					}

					try {
						String actionsJSON = campaignObject.optString("extra_actions").trim();
						if (!StringUtils.isValidString(actionsJSON)) {
							// Absent actions give an empty list, so the extra-action check in
							// hasRichContent finds nothing; a parse failure is logged and leaves
							// the actions as the model default.
							campaign.setVideoExtraActions(new ArrayList<CampaignTrackers>());
						} else {
							// Extra actions are tagged with the offer id, which is set only for
							// the Tellalin network; for other networks they carry whatever the
							// model's default offer id is.
							List<CampaignTrackers> actions = parseExtraActions(campaign.getOfferId(), actionsJSON);
							campaign.setVideoExtraActions(actions);
						}
					} catch (Exception e) {
						Logger.printStackTrace("Failed To Parse Actions !", e);
					}

					campaign.setSkip(campaignObject.optString("skip", "").trim());

					if (adConfig.isRewarded) {
						// The reward value is read only for rewarded requests, with "0" as
						// default.
						campaign.setVcValue(campaignObject.optString("vc", "0").trim());
					}

					campaign.setVideoClickThrough(campaignObject.optString("video_click_thru", "").trim());

					try {
						// Trackers that fail to parse are logged and leave the model's trackers
						// unset.
						campaign.setTrackers(parseTrackers(campaignObject));
					} catch (Exception e) {
						Logger.printStackTrace("Failed To Parse Trackers !", e);
					}

					campaign.setHapticFeedback(campaignObject.optString("HapticFeedback", "").trim());
					campaign.setGestureInfo(campaignObject.optString("GestureInfo", "").trim());

					// Same in-feed filter as for VAST campaigns; it runs after cards, overlay,
					// extra actions, reward value and gesture info are set, because
					// hasRichContent reads all of them. Moving it earlier would let rich
					// campaigns through.
					if (OutStreamType.IN_FEED == adConfig.outStreamVideoType && hasRichContent(campaign, adConfig)) {
						throw new TellalinException(ErrorCode.ERROR_INVALID_CAMPAIGN_OUTSTREAM.toString());
					}
					// Set after the in-feed filter, so a rejected campaign never reaches this
					// line.
					campaign.setCOPPAEnabled(campaignObject.optBoolean("coppa_enabled",false));

				} else {
					// A status other than "1" turns the server's message into the exception text.
					Logger.i(messageString);
					throw new TellalinException(messageString);
				}
			} else {
				// An empty "others" array is reported the same way, with the server's message.
				Logger.i(messageString);
				throw new TellalinException(messageString);
			}
		} catch (JSONException e) {
			Logger.printStackTrace("JSON Error", e);
			throw new TellalinException(ErrorCode.ERROR_INVALID_DATA.toString());
		} catch (Exception e) {
			Logger.printStackTrace(e);
			// TellalinExceptions thrown above keep their message; any other non-JSON failure
			// collapses to ERROR_UNKNOWN. JSONException is caught first and maps to
			// ERROR_INVALID_DATA.
			if (e instanceof TellalinException) {
				throw e;
			}
			throw new TellalinException(ErrorCode.ERROR_UNKNOWN.toString());
		}
		return campaign;
	}

	/**
	 * Turns a JSON array into one CampaignTrackers per element, each tagged with the given offer
	 * id. Malformed JSON throws to the caller, which logs it.
	 */
	public static List<CampaignTrackers> parseExtraActions(String offerId, String actionsJSON) throws Exception {

		List<CampaignTrackers> extraActions = new ArrayList<CampaignTrackers>();

		JSONArray extraArray = new JSONArray(actionsJSON);

		Logger.logTracker("Extra Trackers:Begin");
		for (int i = 0; i < extraArray.length(); i++) {
			JSONObject extraActionJSON = extraArray.optJSONObject(i);
			CampaignTrackers actionObject = new CampaignTrackers();
			actionObject.setAction(extraActionJSON.optString("action"));
			actionObject.setIcon(extraActionJSON.optString("icon"));

			// click_tracker may be an array or a string holding one, because optString returns an
			// array as its JSON text.
			String trackerArray = extraActionJSON.optString("click_tracker");
			if (StringUtils.isValidString(trackerArray)) {
				JSONArray clickTracker = new JSONArray(trackerArray);
				for (int j = 0; j < clickTracker.length(); j++) {
					// Urls are stored as received; only the logged copy is trimmed.
					actionObject.getExtraTrackerUrls().add(clickTracker.optString(j));
					Logger.logTracker("Extra Trackers::" + clickTracker.optString(j).trim());
				}
			}
			actionObject.setOfferId(offerId);
			extraActions.add(actionObject);
		}
		Logger.logTracker("Extra Trackers:End");
		return extraActions;
	}


	/**
	 * Copies server-wide settings from the top level of the response into the Store singleton,
	 * applying the defaults shown when keys are absent. keepBorderImageWithoutFrame decides
	 * whether a missing interstitial frame keeps or clears the stored border image.
	 */
	static void storeSettings(Context context, JSONObject responseJSON, boolean keepBorderImageWithoutFrame) {
		// The cache TTL defaults to 3, and the maximum cached videos defaults to the string "3".
		int videoCacheTTL = responseJSON.optInt("video_cache_ttl", 3);
		Store.getInstance(context).setVideoCacheTtl(videoCacheTTL);

		String maxCachedVideos = responseJSON.optString("max_cached_videos", "3").trim();
		if (StringUtils.isValidString(maxCachedVideos)) {
			Store.getInstance(context).setMaxCachedVideos(maxCachedVideos);
		}

		// optInt with no default stores 0 for this and the other ints read the same way when their
		// key is absent.
		int notificationPullFrequency = responseJSON.optInt("notification_pull_frequency");
		Store.getInstance(context).setNotificationPullFrequency(notificationPullFrequency);

		String brandingURL = responseJSON.optString("branding", "").trim();
		Store.getInstance(context).setBranding(brandingURL);

		int skipConfirmShowDialog = responseJSON.optInt("skip_confirm_show_dialog");
		Store.getInstance(context).setSkipConfirmShowDialog(skipConfirmShowDialog);

		String skipConfirmMessage = responseJSON.optString("skip_confirm_message", "").trim();
		Store.getInstance(context).setSkipConfirmMessage(skipConfirmMessage);

		String skipConfirmYesLabel = responseJSON.optString("skip_confirm_yes_label", "").trim();
		Store.getInstance(context).setSkipConfirmYesLabel(skipConfirmYesLabel);

		String skipConfirmNoLabel = responseJSON.optString("skip_confirm_no_label", "").trim();
		Store.getInstance(context).setSkipConfirmNoLabel(skipConfirmNoLabel);

		String skipConfirmTimer = responseJSON.optString("skip_confirm_timer_message", "").trim();
		Store.getInstance(context).setSkipConfirmTimerMessage(skipConfirmTimer);

		String incentMessage = responseJSON.optString("incent_message", "").trim();
		Store.getInstance(context).setIncentMessage(incentMessage);

		int showMute = responseJSON.optInt("show_mute");
		Store.getInstance(context).setShowMute(showMute);

		String vpaidBackground = responseJSON.optString("vpaid_background_image", "").trim();
		Store.getInstance(context).setVpaidBackgroundImage(vpaidBackground);

		boolean trackViewability = responseJSON.optBoolean("track_viewability", false);
		Store.getInstance(context).setTrackViewability(trackViewability);

		// The pause duration defaults to 120, and the text defaults to "Video Paused".
		int viewabilityPauseDuration = responseJSON.optInt("viewablity_pause_duration", 120);
		Store.getInstance(context).setViewabilityPauseDuration(viewabilityPauseDuration);

		String viewabilityText = responseJSON.optString("viewability_text", "Video Paused");
		Store.getInstance(context).setViewabilityText(viewabilityText);

		int backDisableFlag = responseJSON.optInt("back_disable_flag", 0);
		Store.getInstance(context).setBackDisableFlag(backDisableFlag);

		int requestTimeout = responseJSON.optInt("http_requests_timeout");
		// Zero, whether sent or caused by an absent key, leaves the stored HTTP timeout unchanged.
		if (requestTimeout != 0) {
			Store.getInstance(context).setHttpTimeout(requestTimeout);
		}

		int collectFeedback = responseJSON.optInt("collect_feedback");
		Store.getInstance(context).setCollectFeedback(collectFeedback);

		// Falls back to a built-in wrapper path when the key is absent.
		String htmlWrapperPath = responseJSON.optString("html_wrapper_path", "https://assets.example/imasupport/imaWrapper.html").trim();
		Store.getInstance(context).setHtmlWrapperPath(htmlWrapperPath);

		String mraidAndroidPath = responseJSON.optString("mraid_android_path", "").trim();
		Store.getInstance(context).setMraidAndroidPath(mraidAndroidPath);

		int categoryFetchInterval = responseJSON.optInt("category_fetch_interval");
		Store.getInstance(context).setCategoryFetchInterval(categoryFetchInterval);

		String interstitialFrameJSON = responseJSON.optString("interstitial_frame").trim();

		// The frame values are written in order; if the nested JSON cannot be parsed, only the
		// border image is cleared and the other frame values keep what was stored before.
		if (Validator.isUsableString(interstitialFrameJSON)) {
			try {
				JSONObject interstitialFrame = new JSONObject(interstitialFrameJSON);
				String borderImageUrl = interstitialFrame.optString("border_image_url");
				Store.getInstance(context).setBorderImageUrl(borderImageUrl);

				String closeButtonUrl = interstitialFrame.optString("close_button_url");
				Store.getInstance(context).setCloseButtonUrl(closeButtonUrl);

				String frame9SliceParams = interstitialFrame.optString("frame_9_slice_params");
				Store.getInstance(context).setFrame9SliceParams(frame9SliceParams);

				String padding = interstitialFrame.optString("padding");
				Store.getInstance(context).setPadding(padding);


			} catch (Exception e) {
				Logger.printStackTrace("Could not parse interstitial frame data ", e);
				// Could not parse json clean old data
				Store.getInstance(context).setBorderImageUrl("");
			}
		} else if (!keepBorderImageWithoutFrame) {
			// interstitial frame not available, clean old data
			Store.getInstance(context).setBorderImageUrl("");
		}
	}



	/**
	 * Builds NielsenData from the VAST parser under the same rule as the JSON path: key, url, ca
	 * and ci must all be valid strings.
	 */
	private static void attachNielsenData(AdCampaignData adCampaignData) {
		VastParser vastParser = adCampaignData.getVastParser();

		if (StringUtils.isValidString(vastParser.getNielsenKey()) && StringUtils.isValidString(vastParser.getNielsenUrl()) &&
				StringUtils.isValidString(vastParser.getNielsenCa()) && StringUtils.isValidString(vastParser.getNielsenCi())) {
			NielsenData nielsenData = new NielsenData();
			nielsenData.setCa(vastParser.getNielsenCa());
			nielsenData.setCi(vastParser.getNielsenCi());
			nielsenData.setKey(vastParser.getNielsenKey());
			nielsenData.setUrl(vastParser.getNielsenUrl());
			nielsenData.setCreativeId(vastParser.getNielsenCreativeId());
			nielsenData.setPlacementId(vastParser.getNielsenPlacementId());
			adCampaignData.setNielsenData(nielsenData);
		}
	}

	/**
	 * Looks for the 360 extension by class name on each call, with no caching. Catching Throwable
	 * covers both a missing class and linkage errors, and either one gives false.
	 */
	public static boolean is360Supported() {
		boolean is360SDKfound = false;
		try {
			Class.forName("com.tellalin.sdk360ext.md360director.vrlib.MDVRLibrary");
			is360SDKfound = true;
		} catch (Throwable e) {
			Logger.e(" 360 TELLALIN SDK not found");
		}
		return is360SDKfound;
	}

	/**
	 * The checks are tried in order and the first match only decides the log line; the result is
	 * true if any one holds. For example, an in-feed non-rewarded campaign with no cards, empty
	 * overlay, no actions, not 360, not VPAID, vc 0 and empty gesture info gives false and is
	 * accepted.
	 */
	private static boolean hasRichContent(AdCampaign campaign, AdConfig adConfig) {
		//True if the campaign has a card, overlay, extra action, 360, vpaid or reward
		boolean hasRichContent = false;
		if (campaign.getCards() != null && campaign.getCards().size() > 0) {
			hasRichContent = true;
			Logger.i("OutStream Filter : Has card");
		} else if (Validator.isUsableString(campaign.getOverlayUrl())) {
			hasRichContent = true;
			Logger.i("OutStream Filter : Has overlay");
		} else if (campaign.getVideoExtraActions() != null && campaign.getVideoExtraActions().size() > 0) {
			hasRichContent = true;
			Logger.i("OutStream Filter : Has extra action");
		} else if (campaign.is360()) {
			hasRichContent = true;
			Logger.i("OutStream Filter : Has 360");
		} else if (campaign.isVPAIDAd()) {
			hasRichContent = true;
			Logger.i("OutStream Filter : Has vpaid");
		} else if (campaign.getVc() > 0.0f || adConfig.isRewarded) {
			hasRichContent = true;
			Logger.i("OutStream Filter : Has Reward");
		} else if (Validator.isUsableString(campaign.getGestureInfo())) {
			hasRichContent = true;
			Logger.i("OutStream Filter : Has Reward");
		}
		return hasRichContent;
	}

	/**
	 * Loads the VAST text, records invalid cached offer ids, then builds the campaign; unlike
	 * parseResponse it stores no Store settings.
	 */
	public static AdCampaign parseVastResponse(String responseString, Context context, AdNetworkInfo adNetworkInfo, AdConfig adConfig) throws Exception {
		AdCampaign adCampaign = null;
		VastParser vastParser = new VastParser();
		vastParser.load(responseString, context);

		if (vastParser.getErrorCode() == 0) {



			// A failure while recording expired offers is only logged, so it never blocks building
			// the campaign.
			try {
				String invalidOffers = vastParser.getInvalidCachedOfferIds();
				if (Validator.isUsableString(invalidOffers)) {
					String[] splits = invalidOffers.split("\\,");
					List<String> expiredOffers = Arrays.asList(splits);
					for (String entry : expiredOffers) {
						if (Validator.isUsableString(entry)) {
							AdManager.expiredOffers.add(entry);
						}
					}
				}
			} catch (Exception e) {
				Logger.printStackTrace("Could not handle expired offers", e);
			}

			adCampaign = createCampaign(vastParser, context, adConfig);
		} else {
			// The message joins the error code text, " Vast Error " and the parser's nonzero code.
			throw new TellalinException(ErrorCode.ERROR_NO_CAMPAIGN.toString() + " Vast Error " + vastParser.getErrorCode());

		}
		return adCampaign;
	}

	/**
	 * Reads the "trackers" value as an object or as a string holding one, and maps each
	 * array-valued key to its trimmed urls; keys with other values are skipped, and an absent
	 * value gives an empty map.
	 */
	private static Map<String, List<String>> parseTrackers(JSONObject trackersJSON) throws Exception {
		Map<String, List<String>> trackers = new HashMap<String, List<String>>();
		String trackersString = trackersJSON.optString("trackers").trim();
		if (StringUtils.isValidString(trackersString)) {
			JSONObject trackerJSON = new JSONObject(trackersString);
			Logger.logTracker("Trackers:Begin");
			Iterator<?> keys = trackerJSON.keys();

			while (keys.hasNext()) {
				String key = keys.next().toString();
				JSONArray array = trackerJSON.optJSONArray(key);

				if (array != null) {
					List<String> values = new ArrayList<String>();
					for (int i = 0; i < array.length(); i++) {
						String url = array.optString(i).trim();
						values.add(url);
						Logger.logTracker("Trackers:" + key + ":" + array.optString(i).trim());
					}
					trackers.put(key, values);
				}
			}
			Logger.logTracker("Trackers:End");
		}
		return trackers;
	}
}
