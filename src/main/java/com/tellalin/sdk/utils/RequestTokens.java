/*
 * Expands bracketed placeholder tokens in request URL templates into URL-encoded device, app, user
 * and consent values, and can also build a full query string from scratch. Each specialised fill
 * method substitutes its own tokens first and then hands the string to fillRequestTokens, so its
 * values win for any token both handle, and the shared tokens and privacy blanking are applied
 * last. When the consent object reports a GDPR-restricted user, personal and device fields are
 * filled with empty strings, and fillRequestTokens also blanks a fixed set of query parameters
 * already present in the string. Values are read from AdManager.getInstance(), DeviceInfo, Store
 * and SessionManager at call time, and this class holds no state between calls.
 */
package com.tellalin.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;

import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.IAPStoreType;
import com.tellalin.sdk.models.FeedbackRequest;
import com.tellalin.sdk.models.InAppPurchaseDetail;
import com.tellalin.sdk.models.VirtualCurrencyDetail;
import com.tellalin.sdk.notification.NotificationDetail;
import com.tellalin.sdk.notification.TellalinNotificationEvents;
import com.tellalin.sdk.parser.CampaignParser;
import com.tellalin.sdk.session.SessionManager;

import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Holder of static helpers only; every method takes the template string and returns a new one,
 * since Java strings are immutable.
 */
public class RequestTokens {

    /**
     * Picks the number sent for [SDK_VIDEO_PLACEMENT_TYPE]. A non-zero outStreamVideoType value is
     * used as is. Otherwise the result depends on the manifest orientation declared for the ad
     * activity: 0 for landscape-locked declarations, or for user, nosensor and locked declarations
     * while the device is currently landscape, and 6 for every other declaration. Contexts that
     * are neither an Activity nor an Application, and any failure of the lookup, give 0.
     */
    private static int resolvePlacementType(Context context, AdConfig adConfig) {
        // 0 is the value returned on every path that does not set one.
        int placementType = 0;
        if (adConfig.outStreamVideoType.getValue() != 0)
            placementType = adConfig.outStreamVideoType.getValue();
        else {
            try {
                // A Service or any other kind of context skips the lookup and keeps 0.
                if (context instanceof Activity || context instanceof Application) {
                    // getActivityInfo throws NameNotFoundException if that activity is not
                    // declared for this package, and the catch below turns that into a result of
                    // 0. Example: an activity declared portrait gives 6, and one declared
                    // sensorLandscape gives 0.
                    final int screenOrientation = context.getPackageManager()
                            .getActivityInfo(new ComponentName(context, "com.tellalin.sdk.TellalinAdActivity"),
                                    0).screenOrientation;
                    // landscape-locked ad activities keep 0, everything else becomes 6
                    if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            && screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            && screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                            && screenOrientation != ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) {
                        // orientations that follow the current device state stay 0 while in landscape
                        if ((screenOrientation == ActivityInfo.SCREEN_ORIENTATION_USER
                                || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
                                || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED)
                                && context.getResources().getConfiguration().orientation
                                == Configuration.ORIENTATION_LANDSCAPE) {
                            // placementType is still 0 here, so this early return yields 0.
                            return placementType;
                        }
                        placementType = 6;
                    }
                }
            } catch (Throwable e) {
                // Reached before placementType is assigned, so a failed lookup falls through to
                // return 0.
                Logger.printStackTrace(e);
            }
        }
        return placementType;
    }

    /**
     * Fills the tokens shared by every request kind, then blanks GDPR-covered parameters. Example
     * with no restriction: "id=[SDK_UD_ID]&t=[SDK_TIMESTAMP]" becomes the encoded app UUID and the
     * current timestamp. Tokens not present are skipped, and tokens no branch knows stay in the
     * string.
     */
    public static String fillRequestTokens(final Context context, String request) {
        // Read once so every branch below and the final blanking step see the same decision.
        boolean isGDPRRestrictedCountry = AdManager.getInstance().getDataAccessConsent().isGDPRRestricted();
        // Captured once so the timestamp hashed into the token equals the one substituted for
        // [SDK_TIMESTAMP]; reading it again could let the two differ.
        String timestamp = Long.toString(DeviceInfo.getTimestamp());
        String udid = DeviceInfo.getAppUuid(context);
        String authToken = "";
        try {
            // The token hashes the app UUID, the timestamp and AdManager's security key
            // concatenated in that order, so changing the order or any part changes every token.
            // If hashing throws, [SDK_TOKEN] is filled with an empty string rather than aborting
            // the request.
            String id = (udid + timestamp + AdManager.getInstance().getSecurityKey());
            authToken = HashUtils.md5(id);
            Logger.d("md5_token id " + authToken);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        // String.replace substitutes every occurrence, so a token repeated in the template gets
        // the same value each time; the contains check only skips the work.
        if (request.contains("[SDK_TIMESTAMP]")) {
            request = request.replace("[SDK_TIMESTAMP]", urlEncode(timestamp));
        }
        if (request.contains("[SDK_APP_ID]")) {
            request = request.replace("[SDK_APP_ID]",
                    urlEncode(AdManager.getInstance().getApplicationId()));
        }
        if (request.contains("[SDK_UD_ID]")) {
            request = request.replace("[SDK_UD_ID]", urlEncode(udid));
        }
        if (request.contains("[SDK_TOKEN]")) {
            request = request.replace("[SDK_TOKEN]", urlEncode(authToken));
        }
        // Resolution is 1 when the network type equals "Wifi" ignoring case and 0 for any other
        // type, and the value is empty when the user is GDPR-restricted.
        if (request.contains("[SDK_RESOLUTION]")) {
            int resolution = 0;
            final String netType = DeviceInfo.getNetworkType(context);
            if (netType.equalsIgnoreCase("Wifi"))
                resolution = 1;
            request = request.replace("[SDK_RESOLUTION]", isGDPRRestrictedCountry ? "" : urlEncode(Integer.toString(resolution)));

        }
        if (request.contains("[SDK_CACHED_OFFER_IDS]")) {
            request = request.replace("[SDK_CACHED_OFFER_IDS]", urlEncode(OfferDatabase.getOfferIdsCsv(context)));
        }
        // These identifier tokens, and the asset value, pub meta and source tokens below, are
        // always replaced with empty strings whatever the consent state.
        if (request.contains("[SDK_ANDROID_ID]")) {
            request = request.replace("[SDK_ANDROID_ID]", "");
        }
        if (request.contains("[SDK_CONNECTION_TYPE]")) {
            request = request.replace("[SDK_CONNECTION_TYPE]", isGDPRRestrictedCountry ? "" : urlEncode(DeviceInfo.getNetworkType(context)));
        }
        if (request.contains("[SDK_OPT_USER_ID]")) {
            request = request.replace("[SDK_OPT_USER_ID]", isGDPRRestrictedCountry ? "" : urlEncode(Store.getInstance(context).getThirdPartyUserId()));
        }
        // The page number is always 1.
        if (request.contains("[SDK_PAGE]")) {
            request = request.replace("[SDK_PAGE]", "1");
        }

        if (request.contains("[SDK_MAC_ADDRESS]")) {
            request = request.replace("[SDK_MAC_ADDRESS]", "");
        }
        if (request.contains("[SDK_MOBILE_NO]")) {
            request = request.replace("[SDK_MOBILE_NO]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails().getMobileNumber()));
        }
        if (request.contains("[SDK_EMAIL_ADDRESS]")) {
            request = request.replace("[SDK_EMAIL_ADDRESS]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails().getEmailAddress()));
        }
        if (request.contains("[SDK_SCREEN_DENSITY_X]")) {
            request = request.replace("[SDK_SCREEN_DENSITY_X]", isGDPRRestrictedCountry ? "" : urlEncode(DeviceInfo.getXdpi(context)));
        }
        if (request.contains("[SDK_SCREEN_DENSITY_Y]")) {
            request = request.replace("[SDK_SCREEN_DENSITY_Y]", isGDPRRestrictedCountry ? "" : urlEncode(DeviceInfo.getYdpi(context)));
        }
        if (request.contains("[SDK_SCREEN_DENSITY_CATEGORY]")) {
            request = request.replace("[SDK_SCREEN_DENSITY_CATEGORY]", isGDPRRestrictedCountry ? "" : urlEncode(DeviceInfo.getDensityBucket(context)));
        }
        if (request.contains("[SDK_MATURITY_RATING]")) {
            request = request.replace("[SDK_MATURITY_RATING]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails().getMaturityRating()));
        }
        if (request.contains("[SDK_ASSET_VALUE]"))
            request = request.replace("[SDK_ASSET_VALUE]", "");

        if (request.contains("[SDK_PUB_META]"))
            request = request.replace("[SDK_PUB_META]", "");

        if (request.contains("[SDK_SOURCE]"))
            request = request.replace("[SDK_SOURCE]", "");


        if (request.contains("[SDK_NAME]")) {
            request = request.replace("[SDK_NAME]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails().getName()));
        }

        if (request.contains("[SDK_AGE]")) {
            request = request.replace("[SDK_AGE]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails().getAge()));
        }

        if (request.contains("[SDK_SEX]")) {
            request = request.replace("[SDK_SEX]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails().getSex()));
        }

        if (request.contains("[SDK_LOCATION]")) {
            request = request.replace("[SDK_LOCATION]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails().getLocation()));
        }

        if (request.contains("[SDK_MARITAL_STATUS]")) {
            request = request.replace("[SDK_MARITAL_STATUS]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails().getMaritalStatus()));
        }

        if (request.contains("[SDK_BIRTHDAY]")) {
            request = request.replace("[SDK_BIRTHDAY]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails().getBirthday()));
        }

        if (request.contains("[SDK_FACEBOOK_ID]")) {
            request = request.replace("[SDK_FACEBOOK_ID]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails().getFacebookId()));
        }

        if (request.contains("[SDK_TWITTER_HANDLE]")) {
            request = request.replace("[SDK_TWITTER_HANDLE]", isGDPRRestrictedCountry ? "" :
                    urlEncode(AdManager.getInstance().getUserDetails().getTwitterHandle()));
        }

        if (request.contains("[SDK_EDUCATION]")) {
            request = request.replace("[SDK_EDUCATION]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails()
                    .getEducationInformation()));
        }

        if (request.contains("[SDK_NATIONALITY]")) {
            request = request.replace("[SDK_NATIONALITY]", isGDPRRestrictedCountry ? "" : urlEncode(AdManager.getInstance().getUserDetails()
                    .getNationality()));
        }

        // A null session id is sent as an empty value rather than the text "null".
        if (request.contains("[SDK_SESSION_ID]")) {
            UUID sessionId = SessionManager.getSessionId();
            request = request.replace("[SDK_SESSION_ID]", urlEncode(sessionId == null ? "" : sessionId.toString()));
        }

        if (request.contains("[SDK_ENCODED_PUB_PARAMS]")) {
            request = request.replace("[SDK_ENCODED_PUB_PARAMS]", urlEncode(AdManager.getInstance()
                    .getCallbackExtraParams()));
        }
        // The two consent flags are sent as "true" or "false" even for restricted users, because
        // they describe consent rather than the user.
        if (request.contains("[SDK_GDPR_APPLICABLE]")) {
            request = request.replace("[SDK_GDPR_APPLICABLE]", urlEncode(Boolean.toString(AdManager.getInstance().getDataAccessConsent().isGDPRApplicable())));
        }
        if (request.contains("[SDK_GDPR_CONSENT]")) {
            request = request.replace("[SDK_GDPR_CONSENT]", urlEncode(Boolean.toString(AdManager.getInstance().getDataAccessConsent().isGDPRConsentAvailable())));
        }
        // blank out device and app identifying query values for GDPR-restricted users
        if (isGDPRRestrictedCountry) {
            request = request.replaceFirst("\\bos_version=.*?(&|$)", "os_version=&");
            request = request.replaceFirst("\\bapp_version=.*?(&|$)", "app_version=&");
            request = request.replaceFirst("\\bapp_bundle_name=.*?(&|$)", "app_bundle_name=&");
            request = request.replaceFirst("\\badvertisingID=.*?(&|$)", "advertisingID=&");
            request = request.replaceFirst("\\blimitedTracking=.*?(&|$)", "limitedTracking=&");
            request = request.replaceFirst("\\bdevice_type=.*?(&|$)", "device_type=&");
            request = request.replaceFirst("\\bcarrier_name=.*?(&|$)", "carrier_name=&");
            request = request.replaceFirst("\\bdevice_model=.*?(&|$)", "device_model=&");
            request = request.replaceFirst("\\blanguage=.*?(&|$)", "language=&");
            request = request.replaceFirst("\\bip=.*?(&|$)", "ip=&");
            request = request.replaceFirst("\\bappName=.*?(&|$)", "appName=&");
            request = request.replaceFirst("\\bua=.*?(&|$)", "ua=&");
            request = request.replaceFirst("\\bapp_storeurl=.*?(&|$)", "app_storeurl=&");
        }
        // The returned string may still contain tokens that no branch handled.
        return request;
    }


    /**
     * Fills screen, size, reward, location, battery and video tokens from the ad configuration,
     * then the shared tokens via fillRequestTokens. It changes the passed config: an unusable
     * screen name is replaced by a default and stays set on the caller's object.
     */
    public static String fillConfigTokens(final Context context, String request, AdConfig adConfig) {
        boolean isGDPRRestrictedCountry = AdManager.getInstance().getDataAccessConsent().isGDPRRestricted();
        if (!Validator.isUsableString(adConfig.screenName))
            adConfig.screenName = "defaultTellalinAdScreen";

        if (request.contains("[SDK_SCREEN]"))
            request = request.replace("[SDK_SCREEN]", urlEncode(adConfig.screenName));

        // A width or height of 0 in the config makes it read from the device and URL-encoded; any
        // other value is used as its decimal text, e.g. sWidth 320 gives "320". Under GDPR
        // restriction both are empty regardless.
        if (request.contains("[SDK_SCREEN_WIDTH]"))
            request = request.replace("[SDK_SCREEN_WIDTH]", isGDPRRestrictedCountry ? "" : adConfig.sWidth == 0 ? urlEncode(DeviceInfo.getScreenWidth(context)) : "" + adConfig.sWidth);

        if (request.contains("[SDK_SCREEN_HEIGHT]"))
            request = request.replace("[SDK_SCREEN_HEIGHT]", isGDPRRestrictedCountry ? "" : adConfig.sHeight == 0 ? urlEncode(DeviceInfo.getScreenHeight(context)) : "" + adConfig.sHeight);

        if (request.contains("[SDK_INCENT]"))
            request = request.replace("[SDK_INCENT]", urlEncode(adConfig.isRewarded ? "1" : "0"));

        if (request.contains("[SDK_PRE_ROLL]"))
            request = request.replace("[SDK_PRE_ROLL]", urlEncode("1"));

        if (request.contains("[SDK_IGA_TYPE]"))
            request = request.replace("[SDK_IGA_TYPE]", urlEncode("" + adConfig.igaType));

        String latitude = "";
        String longitude = "";
        String address = "";
        // Location is only queried when unrestricted; a restricted user, or a null last-known
        // location, leaves latitude, longitude and address as empty strings.
        if (!isGDPRRestrictedCountry) {
            Location currLocation = DeviceInfo.getLastKnownLocation(context);

            if (currLocation != null) {
                latitude = String.valueOf(currLocation.getLatitude());
                longitude = String.valueOf(currLocation.getLongitude());
                address = DeviceInfo.getAddressJson(context, currLocation);
            }
        }
        if (request.contains("[SDK_LAT]"))
            request = request.replace("[SDK_LAT]", urlEncode(latitude));

        if (request.contains("[SDK_LON]"))
            request = request.replace("[SDK_LON]", urlEncode(longitude));

        if (request.contains("[SDK_ADDRESS]"))
            request = request.replace("[SDK_ADDRESS]", urlEncode(address));

        if (request.contains("[SDK_BATTERY_LEVEL]")) {
            request = request.replace("[SDK_BATTERY_LEVEL]", urlEncode(DeviceInfo.getBatteryLevel(context)));
        }

        if (request.contains("[SDK_VIDEO_PLACEMENT_TYPE]")) {
            request = request.replace("[SDK_VIDEO_PLACEMENT_TYPE]", urlEncode(Integer.toString(resolvePlacementType(context, adConfig))));

        }

        // Sent as "true" or "false".
        if (request.contains("[SDK_360_SUPPORTED]"))
            request = request.replace("[SDK_360_SUPPORTED]", urlEncode(Boolean.toString(CampaignParser.is360Supported())));

        // Shared tokens are filled last, so any token handled both here and there takes this
        // method's value, and the GDPR blanking applies to the whole result.
        request = fillRequestTokens(context, request);
        return request;
    }


    /**
     * Fills purchase tokens from the purchase detail, then the shared tokens. Text fields that
     * fail Validator.isUsableString become empty instead of being encoded.
     */
    public static String fillPurchaseTokens(Context context, String request, InAppPurchaseDetail purchaseDetail) {

        if (request.contains("[SDK_PRODUCT_ID]"))
            request = request.replace("[SDK_PRODUCT_ID]", Validator.isUsableString(purchaseDetail.getProductId()) ? urlEncode(purchaseDetail.getProductId()) : "");

        // The integer price and the store number below are plain decimal digits and skip
        // urlEncode.
        if (request.contains("[SDK_PRODUCT_PRICE]"))
            request = request.replace("[SDK_PRODUCT_PRICE]", Integer.toString(purchaseDetail.getPrice()));

        if (request.contains("[SDK_CURRENCY_CODE]"))
            request = request.replace("[SDK_CURRENCY_CODE]", Validator.isUsableString(purchaseDetail.getCurrencyCode()) ? urlEncode(purchaseDetail.getCurrencyCode()) : "");

        if (request.contains("[SDK_PRODUCT_TITLE]"))
            request = request.replace("[SDK_PRODUCT_TITLE]", Validator.isUsableString(purchaseDetail.getTitle()) ? urlEncode(purchaseDetail.getTitle()) : "");

        if (request.contains("[SDK_PRODUCT_DESC]"))
            request = request.replace("[SDK_PRODUCT_DESC]", Validator.isUsableString(purchaseDetail.getDescription()) ? urlEncode(purchaseDetail.getDescription()) : "");

        // A null store is sent as the value of IAPStoreType.NONE instead of throwing.
        if (request.contains("[SDK_PRODUCT_STORE]"))
            request = request.replace("[SDK_PRODUCT_STORE]", Integer.toString(purchaseDetail.getPurchaseStore() == null ? IAPStoreType.NONE.getValue() : purchaseDetail.getPurchaseStore().getValue()));

        if (request.contains("[SDK_PRODUCT_DATA]"))
            request = request.replace("[SDK_PRODUCT_DATA]", Validator.isUsableString(purchaseDetail.getPurchaseData()) ? urlEncode(purchaseDetail.getPurchaseData()) : "");

        if (request.contains("[SDK_PRODUCT_SIGNATURE]"))
            request = request.replace("[SDK_PRODUCT_SIGNATURE]", Validator.isUsableString(purchaseDetail.getPurchaseSignature()) ? urlEncode(purchaseDetail.getPurchaseSignature()) : "");

        request = fillRequestTokens(context, request);
        return request;
    }

    /**
     * Fills the amount and network id taken from vc, then the shared tokens.
     */
    public static String fillVirtualCurrencyTokens(Context context, String request, VirtualCurrencyDetail vc) {
        if (request.contains("[SDK_VC]")) {
            // Double.toString always gives a decimal form, e.g. 5 becomes "5.0", and very large or
            // small amounts use exponent notation such as "1.0E7".
            request = request.replace("[SDK_VC]", urlEncode(Double.toString(vc.getAmount())));
        }

        if (request.contains("[SDK_NETWORK_ID]")) {
            request = request.replace("[SDK_NETWORK_ID]", urlEncode(vc.getNetworkId()));
        }

        request = fillRequestTokens(context, request);
        return request;
    }

    /**
     * Fills feedback tokens, then the shared tokens. Because this runs first, [SDK_SEX] and
     * [SDK_AGE] take the feedback request's values, or empty, and fillRequestTokens then finds no
     * such token left to fill from user details.
     */
    public static String fillWatchEventTokens(Context context, String request, FeedbackRequest feedbackRequest) {
        if (request.contains("[SDK_SEX]"))
            request = request.replace("[SDK_SEX]", Validator.isUsableString(feedbackRequest.getSex()) ? urlEncode(feedbackRequest.getSex()) : "");

        if (request.contains("[SDK_AGE]"))
            request = request.replace("[SDK_AGE]", Validator.isUsableString(feedbackRequest.getAge()) ? urlEncode(feedbackRequest.getAge()) : "");

        if (request.contains("[SDK_OFFER_ID]"))
            request = request.replace("[SDK_OFFER_ID]", Validator.isUsableString(feedbackRequest.getOfferId()) ? urlEncode(feedbackRequest.getOfferId()) : "");

        if (request.contains("[SDK_REASON]"))
            request = request.replace("[SDK_REASON]", Validator.isUsableString(feedbackRequest.getReason()) ? urlEncode(feedbackRequest.getReason()) : "");

        if (request.contains("[SDK_WATCH_TIME]"))
            request = request.replace("[SDK_WATCH_TIME]", Validator.isUsableString(feedbackRequest.getWatchTime()) ? urlEncode(feedbackRequest.getWatchTime()) : "");

        request = fillRequestTokens(context, request);
        return request;
    }

    /**
     * Fills notification id, track id and event number, then the shared tokens; [SDK_OS_ID] is
     * always emptied.
     */
    public static String fillNotificationTokens(Context context, String request, NotificationDetail detail) {
        // The id and the track id below are inserted as given, without urlEncode, so any reserved
        // URL characters in them reach the request unchanged.
        if (request.contains("[SDK_ID_NOTIFICATION]"))
            request = request.replace("[SDK_ID_NOTIFICATION]", Validator.isUsableString(detail.getId()) ? detail.getId() : "");

        if (request.contains("[SDK_OS_ID]"))
            request = request.replace("[SDK_OS_ID]", "");

        if (request.contains("[SDK_TRACK_ID]"))
            request = request.replace("[SDK_TRACK_ID]", Validator.isUsableString(detail.getTrackId()) ? detail.getTrackId() : "");

        // A null event is sent as the value of the NOTIFICATION_NONE event.
        if (request.contains("[SDK_EVENT]"))
            request = request.replace("[SDK_EVENT]", Integer.toString(detail.getEvent() == null ? TellalinNotificationEvents.NOTIFICATION_NONE.getValue() : detail.getEvent().getValue()));

        request = fillRequestTokens(context, request);
        return request;
    }

    /**
     * Fills [SDK_STAT] with the encoded stat, or empty when the stat is unusable, then the shared
     * tokens.
     */
    public static String fillStatTokens(final Context context, String request, String stat) {
        if (request.contains("[SDK_STAT]"))
            request = request.replace("[SDK_STAT]", Validator.isUsableString(stat) ? urlEncode(stat) : "");
        request = fillRequestTokens(context, request);
        return request;
    }

    /**
     * Same as fillStatTokens, plus the session time.
     */
    public static String fillSessionTimeTokens(final Context context, String request, String stat
            , float timeSpent) {
        if (request.contains("[SDK_STAT]"))
            request = request.replace("[SDK_STAT]", Validator.isUsableString(stat) ? urlEncode(stat) : "");

        // Float concatenation gives text such as "12.5", and a whole value such as 3f gives "3.0".
        if (request.contains("[SDK_SESSION_TIME]"))
            request = request.replace("[SDK_SESSION_TIME]", urlEncode("" + timeSpent));

        request = fillRequestTokens(context, request);
        return request;
    }

    /**
     * Fills the encoded URL, then the shared tokens.
     */
    public static String fillUrlTokens(Context context, String request, String url, String trackId) {
        if (request.contains("[SDK_URL]"))
            request = request.replace("[SDK_URL]", Validator.isUsableString(url) ? urlEncode(url) : "");


        // The track id fills the [SDK_OFFER_ID] token.
        if (request.contains("[SDK_OFFER_ID]"))
            request = request.replace("[SDK_OFFER_ID]", Validator.isUsableString(trackId) ? urlEncode(trackId) : "");

        request = fillRequestTokens(context, request);
        return request;
    }

    /**
     * The JSON array text is inserted URL encoded, as one value.
     */
    public static String fillNetworkEventTokens(Context context, String request, JSONArray eventsArray) {


        // Only the array's text is inserted; the events themselves are not inspected here.
        if (request.contains("[SDK_NETWORK_EVENT_COUNT]")) {
            request = request.replace("[SDK_NETWORK_EVENT_COUNT]", urlEncode(eventsArray.toString()));
            Logger.d("Checking array data " + eventsArray.toString() + " after encoding " + urlEncode(eventsArray.toString()));
        }

        request = fillRequestTokens(context, request);
        return request;
    }

    /**
     * URL-encodes a value as UTF-8 after trimming surrounding whitespace, with spaces becoming
     * "+", so " a b " becomes "a+b". A null argument throws from trim inside the try, is logged,
     * and gives an empty string, which is how several fill methods above end up sending empty
     * values for missing fields.
     */
    public static String urlEncode(String s) {
        String encode = "";
        try {
            encode = URLEncoder.encode(s.trim(), "UTF-8");
        } catch (Exception e) {
            Logger.printStackTrace("Could not add  to request with value ", e);
        }

        return encode;
    }


    /**
     * Clears [SDK_OS_ID] without a contains check, since replace leaves the string unchanged when
     * no token is present, then fills the shared tokens.
     */
    public static String fillWithoutOsId(Context context, String request) {
        request = request.replace("[SDK_OS_ID]", "");

        request = fillRequestTokens(context, request);
        return request;
    }

    /**
     * Fills the encoded category string, or empty, then the shared tokens.
     */
    public static String fillCategoryTokens(Context context, String request, String catString) {
        if (request.contains("[SDK_CATEGORIES]"))
            request = request.replace("[SDK_CATEGORIES]", Validator.isUsableString(catString) ? urlEncode(catString) : "");
        request = fillRequestTokens(context, request);
        return request;
    }

    /**
     * Builds a complete query string rather than filling a template. It returns an empty string
     * when Validator.validateConfig fails, before any device data is read. The token hashes the
     * securityKey argument, not the key fillRequestTokens reads from AdManager.
     */
    public static String buildRequestQuery(Context context, String applicationId, String securityKey) {
        String query = "";
        boolean isGDPRRestrictedCountry = AdManager.getInstance().getDataAccessConsent().isGDPRRestricted();
        if (!Validator.validateConfig()) {
            Logger.i("failed to prepare request string, invalid tellalin-config!");
            return query;
        }

        String timeStamp = Long.toString(DeviceInfo.getTimestamp());
        final String udid = DeviceInfo.getAppUuid(context);

        String authToken = "";

        try {
            String id = (udid + timeStamp + securityKey);
            authToken = HashUtils.md5(id);
            Logger.d("md5_token id " + authToken);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }

        StringBuilder builder = new StringBuilder();
        // Only the first parameter lacks a leading "&"; each later name carries its own separator,
        // so a new parameter must keep that prefix.
        HttpClient.appendParam(builder, "token=", authToken);
        HttpClient.appendParam(builder, "&timestamp=", timeStamp);
        HttpClient.appendParam(builder, "&udid=", udid);
        HttpClient.appendParam(builder, "&appId=", applicationId);
        // These parameter names match ones that fillRequestTokens blanks under GDPR restriction,
        // and this method already passes empty values in that case.
        HttpClient.appendParam(builder, "&os_version=", isGDPRRestrictedCountry ? "" : DeviceInfo.getOsVersion());
        HttpClient.appendParam(builder, "&app_version=", isGDPRRestrictedCountry ? "" : DeviceInfo.getAppVersionName(context));
        // Device id, Android id and MAC address are always sent empty.
        HttpClient.appendParam(builder, "&device_id=", "");
        HttpClient.appendParam(builder, "&app_bundle_name=", isGDPRRestrictedCountry ? "" : DeviceInfo.getAppPackageName(context));
        HttpClient.appendParam(builder, "&sdk_version=", "7.2.0");
        HttpClient.appendParam(builder, "&advertisingID=", isGDPRRestrictedCountry ? "" : Store.getInstance(context).getAdId());
        HttpClient.appendParam(builder, "&limitedTracking=", isGDPRRestrictedCountry ? "" : Boolean.toString(Store.getInstance(context).isLimitedTracking()));
        HttpClient.appendParam(builder, "&androidID=", "");
        HttpClient.appendParam(builder, "&mac_address=", "");
        HttpClient.appendParam(builder, "&device_type=", isGDPRRestrictedCountry ? "" : DeviceInfo.getDeviceType(context));
        HttpClient.appendParam(builder, "&mobile_no=", isGDPRRestrictedCountry ? "" : AdManager.getInstance().getUserDetails().getMobileNumber());
        HttpClient.appendParam(builder, "&email_address=", isGDPRRestrictedCountry ? "" : AdManager.getInstance().getUserDetails().getEmailAddress());
        HttpClient.appendParam(builder, "&connection_type=", isGDPRRestrictedCountry ? "" : DeviceInfo.getNetworkType(context));
        HttpClient.appendParam(builder, "&screen_density_x=", isGDPRRestrictedCountry ? "" : DeviceInfo.getXdpi(context));
        HttpClient.appendParam(builder, "&screen_density_y=", isGDPRRestrictedCountry ? "" : DeviceInfo.getYdpi(context));
        HttpClient.appendParam(builder, "&sheight=", isGDPRRestrictedCountry ? "" : DeviceInfo.getScreenHeight(context));
        HttpClient.appendParam(builder, "&swidth=", isGDPRRestrictedCountry ? "" : DeviceInfo.getScreenWidth(context));
        HttpClient.appendParam(builder, "&carrier_name=", isGDPRRestrictedCountry ? "" : DeviceInfo.getNetworkOperatorName(context));
        HttpClient.appendParam(builder, "&screen_density_category=", isGDPRRestrictedCountry ? "" : DeviceInfo.getDensityBucket(context));
        HttpClient.appendParam(builder, "&device_model=", isGDPRRestrictedCountry ? "" : DeviceInfo.getDeviceName());
        HttpClient.appendParam(builder, "&language=", isGDPRRestrictedCountry ? "" : DeviceInfo.getLanguage());
        HttpClient.appendParam(builder, "&maturity_rating=", isGDPRRestrictedCountry ? "" : AdManager.getInstance().getUserDetails().getMaturityRating());
        HttpClient.appendParam(builder, "&opt_userid=", isGDPRRestrictedCountry ? "" : Store.getInstance(context).getThirdPartyUserId());
        HttpClient.appendParam(builder,"&name=",isGDPRRestrictedCountry?"":AdManager.getInstance().getUserDetails().getName());
        HttpClient.appendParam(builder,"&age=",isGDPRRestrictedCountry?"":AdManager.getInstance().getUserDetails().getAge());
        HttpClient.appendParam(builder,"&sex=",isGDPRRestrictedCountry?"":AdManager.getInstance().getUserDetails().getSex());
        HttpClient.appendParam(builder,"&location=",isGDPRRestrictedCountry?"":AdManager.getInstance().getUserDetails().getLocation());
        HttpClient.appendParam(builder,"&marital_status=",isGDPRRestrictedCountry?"":AdManager.getInstance().getUserDetails().getMaritalStatus());
        HttpClient.appendParam(builder,"&birthday=",isGDPRRestrictedCountry?"":AdManager.getInstance().getUserDetails().getBirthday());
        HttpClient.appendParam(builder,"&facebook_id=",isGDPRRestrictedCountry?"":AdManager.getInstance().getUserDetails().getFacebookId());
        HttpClient.appendParam(builder,"&twitter_handle=",isGDPRRestrictedCountry?"":AdManager.getInstance().getUserDetails().getTwitterHandle());
        HttpClient.appendParam(builder,"&education=",isGDPRRestrictedCountry?"":AdManager.getInstance().getUserDetails().getEducationInformation());
        HttpClient.appendParam(builder,"&nationality=",isGDPRRestrictedCountry?"":AdManager.getInstance().getUserDetails().getNationality());


        String latitude = "";
        String longitude = "";
        String address = "";
        if (!isGDPRRestrictedCountry) {
            // Location here comes from the user details object, while fillConfigTokens reads
            // DeviceInfo's last-known location; a null result leaves the three location values
            // empty.
            Location currLocation = AdManager.getInstance().getUserDetails().getDeviceLocation(context);

            if (currLocation != null) {
                latitude = String.valueOf(currLocation.getLatitude());
                longitude = String.valueOf(currLocation.getLongitude());
                address = DeviceInfo.getAddressJson(context, currLocation);
            }
        }
        HttpClient.appendParam(builder, "&lat=", latitude);
        HttpClient.appendParam(builder, "&long=", longitude);
        HttpClient.appendParam(builder, "&address=", address);

        UUID session = SessionManager.getSessionId();

        // With no session the sessionId parameter is left out entirely rather than sent empty.
        if (session != null) {
            HttpClient.appendParam(builder, "&sessionId=", session.toString());
        }

        // Concatenating with "" gives "true" or "false", and these two are sent whatever the
        // restriction state.
        HttpClient.appendParam(builder, "&gdpr_applicable=", AdManager.getInstance().getDataAccessConsent().isGDPRApplicable() + "");
        HttpClient.appendParam(builder, "&gdpr_consent=", AdManager.getInstance().getDataAccessConsent().isGDPRConsentAvailable() + "");
        query = builder.toString();
        return query;
    }
}
