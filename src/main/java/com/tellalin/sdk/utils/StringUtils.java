/*
 * Static helpers shared across the SDK: screen-unit conversion, cache timeouts, Google Play
 * services and advertising-id setup, tracker and analytics dispatch, and cleanup of cached offers.
 * For offer removal, deleteExtraCachedCampaigns walks tbl_offer against the cache limit held in
 * Store and calls deleteVideoOffer for each surplus row. deleteVideoOffer asks
 * isCampaignUrlAccepted whether a campaign must be kept, then calls deleteOfferFromDb to remove
 * the row and its media files. fetchAdvertisingId writes the advertising id and tracking flag into
 * Store on a background thread before signalling its callback. Each database helper opens and
 * closes its own DatabaseManager.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.adnetworks.UrlCheckAdNetwork;
import com.tellalin.sdk.analytics.AnalyticsDetails;
import com.tellalin.sdk.analytics.AnalyticsFactory;
import com.tellalin.sdk.analytics.AnalyticsProvider;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.CampaignTrackers;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.TrackerRequest;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StringUtils {

    /**
     * Returns -1 when no window manager is available; otherwise converts using the default
     * display's metrics, e.g. 16 dp at density 2.0 gives 32 px.
     */
    public static int dpToPixels(Context context, int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return -1;
        }
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return toPixels(displayMetrics, dp);
    }

    private static int toPixels(DisplayMetrics displayMetrics, int dp) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        // Results below one pixel are raised to 1, so 0 dp or a negative dp still yields 1. The
        // cast then truncates, so 10.5 px becomes 10.
        if (px < 1)
            px = 1;
        return (int) px;
    }

    public static long getCacheTimeout(Context context, AdNetworkInfo adNetworkInfo) {
        long cacheTimeOut = adNetworkInfo.getCachingTimeOut();

        // no configured timeout: pick one from the current network type
        if (cacheTimeOut == 0) {
            String networkType = DeviceInfo.getNetworkType(context);
            if ("2G".equalsIgnoreCase(networkType)) {
                // Values are in milliseconds: 300000 for 2G, 180000 for 3G, and 120000 for 4G or
                // any other or unknown network type. The constant-first equalsIgnoreCase calls
                // tolerate a null network type.
                cacheTimeOut = 5 * 60 * 1000;
            } else if ("3G".equalsIgnoreCase(networkType)) {
                cacheTimeOut = 3 * 60 * 1000;
            } else if ("4G".equalsIgnoreCase(networkType)) {
                cacheTimeOut = 2 * 60 * 1000;
            } else {
                cacheTimeOut = 2 * 60 * 1000;
            }
        }

        return cacheTimeOut;
    }

    public static void initGooglePlayServices(Context context) {
        Logger.d("initialising Google Play services...");
        // The starting value matches ConnectionResult.SUCCESS. When the availability check throws,
        // only the messages from the catch block are logged and the final check stays silent.
        int googlePlayServicesResultCode = 0;
        try {
            googlePlayServicesResultCode = GoogleApiAvailability
                    .getInstance().isGooglePlayServicesAvailable(
                    context);
        } catch (Throwable ex) {
            Logger.printStackTrace("Google Play service Error 1 ", ex);
            Logger.e("Google play services APIs not working!");
        }

        Logger.e("Google Play service result Code is " + googlePlayServicesResultCode);

        if (googlePlayServicesResultCode != ConnectionResult.SUCCESS) {
            Logger.e("Google play services APIs not working!");
        }
    }

    /**
     * Runs on a background executor thread, so the callback also fires on that thread. When
     * limit-ad-tracking is on, an empty id is stored in place of the real one, and the flag itself
     * is stored in both cases.
     */
    public static void fetchAdvertisingId(final Context context, final AdManager.AdCallback callback) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.d("Inside run of Thread after gettng getAdvertisingIdThread 2 :: ");
                    AdvertisingIdClient.Info adInfo = fetchAdvertisingIdInfo(context);
                    if (adInfo != null) {
                        Logger.d("Inside run of Thread after getting adinfo");
                        if (adInfo.isLimitAdTrackingEnabled()) {
                            Store.getInstance(context).setAdId("");
                        } else {
                            Store.getInstance(context).setAdId(adInfo.getId());
                        }
                        Store.getInstance(context).setLimitAdTrackingEnabled(adInfo.isLimitAdTrackingEnabled());
                    }
                } catch (Throwable error) {
                    Logger.printStackTrace("Failed to fetch GoogleAdSetting", error);
                } finally {
                    // Running the callback in finally means it fires even when no info was
                    // obtained or storing it threw.
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Returns null on any throwable, which the caller treats as nothing to store.
     */
    private static AdvertisingIdClient.Info fetchAdvertisingIdInfo(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
        Logger.e("getAdvertisingIdThread() :: got Info " + adInfo);

        return adInfo;
    }

    public static void deleteExtraCachedCampaigns(Context context, AdCampaign adCampaign, AdNetworkInfo info) {
        Cursor cursor = null;
        Logger.i("deleteExtraCachedCampaigns if any");
        // The limit is parsed before the try block, so a non-numeric stored value propagates to
        // the caller. A limit of 0 or less disables trimming entirely.
        int videoCacheLimit = Integer.parseInt(Store.getInstance(context).getMaxCachedVideos());
        DatabaseManager databaseManager = new DatabaseManager(context);
        Logger.i("videoCacheLimit: " + videoCacheLimit);

        if (videoCacheLimit > 0) {
            try {
                databaseManager.open();
                cursor = databaseManager.queryQuietly("tbl_offer", 1, null, "use_date");

                if (cursor != null && cursor.getCount() >= videoCacheLimit) {
                    int cachedOffersCount = cursor.getCount();
                    Logger.e("Cached offers count: " + cachedOffersCount);
                    cursor.moveToFirst();
                    // Example: a limit of 3 with 5 rows deletes until the count reaches 3, i.e.
                    // two offers. The row whose offer id matches the current campaign, compared
                    // case-insensitively, is skipped without decrementing, so the following row is
                    // taken instead. The count drops after each deleteVideoOffer call even when
                    // that call keeps the offer.
                    while (cachedOffersCount > videoCacheLimit ) {
                        String offerId = cursor.getString(cursor.getColumnIndex("offer_id"));
                        if (adCampaign != null){
                            if (offerId.equalsIgnoreCase((adCampaign.getOfferId()))) {
                                Logger.e("Exceeding caching limit but not deleting current campaign. Moving to next");
                                cursor.moveToNext();
                                continue;
                            }
                            Logger.e("Deleting offer : " + offerId);
                            deleteVideoOffer(context, adCampaign, offerId, info);
                            cachedOffersCount--;
                            cursor.moveToNext();
                        } else {
                            Logger.e("Deleting offer : " + offerId);
                            deleteVideoOffer(context, adCampaign, offerId, info);
                            cachedOffersCount--;
                            cursor.moveToNext();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace("Inside deleteExtraCachedCampaigns() :: ", e);
            } finally {

                if (cursor != null) {
                    cursor.close();
                }

                databaseManager.close();
            }
        }
    }

    /**
     * Each extra tracker URL that passes isValidString is trimmed and sent as its own
     * TrackerRequest. The request uses the application context and the request method carried by
     * the trackers.
     */
    public static void sendExtraTrackers(Context context, CampaignTrackers trackers) {

        if (trackers.getExtraTrackerUrls().size() > 0) {
            List<String> extraTrackerUrls = trackers.getExtraTrackerUrls();
            if (extraTrackerUrls != null && !extraTrackerUrls.isEmpty()) {
                for (String url : extraTrackerUrls) {
                    if (isValidString(url)) {
                        url = url.trim();
                        new TrackerRequest(context.getApplicationContext(), url, trackers.getRequestMethod()).execute();
                    }
                }
            }
        } else {
            Logger.i("Extra Tracker URL is not present for" + trackers.getOfferId());
        }
    }

    /**
     * The provider is chosen by the selected analytics type and initialised on every call before
     * sending. A null provider sends nothing, and any throwable is logged.
     */
    public static void sendAnalyticsEvent(Context context, String eventType, AnalyticsDetails analyticsDetails, Map<String, String> customParams) {
        try {
            AnalyticsProvider analyticsProvider = AnalyticsFactory.getProvider(analyticsDetails.getSelectedAnalyticsType());

            if (analyticsProvider != null) {
                analyticsProvider.init(context, analyticsDetails);
                analyticsProvider.sendEvent(eventType, customParams);
            }
        } catch (Throwable t) {
            Logger.printStackTrace("Analytics Exception::", t);
        }
    }

    public static void runInBackground(Runnable runnable) {
        // A new single-thread executor is created on every call, so runnables from separate calls
        // are not serialised with one another.
        Executors.newSingleThreadExecutor().submit(runnable);
    }

    /**
     * Returns true without touching the database for a blank or "null" offer id. With a campaign,
     * the offer is deleted only when its URL is not accepted, otherwise false is returned. Without
     * a campaign, deletion is unconditional. An exception also yields false.
     */
    public static boolean deleteVideoOffer(Context context, AdCampaign adCampaign, String offerId, AdNetworkInfo info) {
        boolean status = false;
        try {
            if (isValidString(offerId)) {
                if (adCampaign != null) {
                    if (!isCampaignUrlAccepted(adCampaign, info)) {
                        status = deleteOfferFromDb(context, offerId);
                    }
                } else {
                    status = deleteOfferFromDb(context, offerId);
                }
            } else {
                status = true;
            }
        } catch (Exception e) {
            Logger.printStackTrace("Inside deleteVideoOffer() :: ", e);
        }
        return status;
    }

    private static boolean deleteOfferFromDb(Context context, String offerId) {
        boolean status = false;
        DatabaseManager databaseManager = new DatabaseManager(context);
        Cursor cursor = null;
        try {
            databaseManager.open();
            cursor = databaseManager.query("tbl_offer",
                            1,
                            "offer_id=?",
                            new String[]{offerId},
                            null,
                            null,
                            null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The stored file names are used directly as file paths, and each file is deleted
                // only when its name passes isValidString.
                String videoFileName = cursor.getString(cursor.getColumnIndex("video_file_name"));
                String imageFileName = cursor.getString(cursor.getColumnIndex("image_file_name"));

                if (isValidString(videoFileName)) {
                    CacheFileUtils.deleteFile(new File(videoFileName));
                    Logger.d("Deleted file: " + videoFileName);
                }

                if (isValidString(imageFileName)) {
                    CacheFileUtils.deleteFile(new File(imageFileName));
                    Logger.d("Deleted file: " + imageFileName);
                }

                // The returned status is the row-delete result. A missing row is instead reported
                // as success, so callers see true when nothing remained to delete.
                status = databaseManager.delete("tbl_offer", "offer_id=?", new String[] {offerId});
                Logger.d("Deleted offer with id:" + offerId + status);
            } else {
                Logger.d("No Offers To Delete !");
                status = true;
            }
        } catch (Exception e) {
            Logger.printStackTrace("Inside deleteOfferFromDb() :: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            databaseManager.close();
        }
        return status;
    }

    /**
     * Takes the verdict on the campaign form URL from the first UrlCheckAdNetwork whose info
     * equals the given info, in AdManager's list order. Returns false when no network matches.
     */
    public static boolean isCampaignUrlAccepted(AdCampaign adCampaign, AdNetworkInfo info) {
        List<AdNetwork> adNetworks = AdManager.getInstance().getAdNetworks();
        boolean status = false;
        for (int i = 0; i < adNetworks.size(); i++) {
            AdNetwork adNetwork = adNetworks.get(i);
            if (adNetwork instanceof UrlCheckAdNetwork && adNetwork.getAdNetworkInfo().equals(info)) {
                UrlCheckAdNetwork urlCheckAdNetwork = (UrlCheckAdNetwork) adNetwork;
                status = urlCheckAdNetwork.isUrlAccepted(adCampaign.getCampaignFormUrl());
                break;
            }
        }
        return status;
    }

    public static boolean isValidString(String target) {
        // Trims before comparing, so " NULL " and "   " are rejected while " a " is accepted.
        return target != null && !"".equalsIgnoreCase(target.trim()) &&
                !"null".equalsIgnoreCase(target.trim());
    }

    /**
     * Deletes every file in the notification folder with no name filter, and logs any failure
     * instead of throwing.
     */
    public static void cleanNotificationData(Context context) {
        try {
            String notificationFolder = CacheFileUtils.getNotificationFolderName(AdManager.getInstance().getApplicationId());
            List<String> notificationFileNameList = CacheFileUtils.listCachedFiles(context, notificationFolder);
            if (!notificationFileNameList.isEmpty()) {
                for (String notificationName : notificationFileNameList) {
                    File cachedFile = new File(CacheFileUtils.getStoragePath(context, notificationFolder) + "/" + notificationName);
                    CacheFileUtils.deleteFile(cachedFile);
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace("Failed To Clean Notification Data !", e);
        }
    }
}
