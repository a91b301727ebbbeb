/*
 * Keeps the SDK-wide state in one lazily created instance (host activity and context, listener, ad
 * networks, gesture engine, and the out-stream delegate of each placement) and connects host calls
 * to the two controllers. start checks the manifest config and permissions on the calling thread.
 * Once the advertising id is fetched, a blocking init request is sent. Its parsed network list
 * becomes live networks on the main thread, and only then does the host hear onSdkStarted and the
 * notification feed get fetched. Cache, show and out-stream calls use whatever network list is
 * current. Reports are posted through one main-looper handler, which picks the out-stream delegate
 * when one applies and the host listener otherwise.
 */
package com.tellalin.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.tellalin.TellalinAds;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.cache.AdCacheController;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.gesture.GestureManager;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.net.AttachmentDownloader;
import com.tellalin.sdk.net.ContentFetchTask;
import com.tellalin.sdk.notification.NotificationModel;
import com.tellalin.sdk.parser.NotificationParser;
import com.tellalin.sdk.utils.CacheFileUtils;
import com.tellalin.sdk.utils.ExpiredOfferCleanupTask;
import com.tellalin.sdk.utils.OfferDatabase;
import com.tellalin.sdk.net.RequestMethodType;
import com.tellalin.sdk.osvad.OsAdContainerManager;
import com.tellalin.sdk.parser.NetworkMediator;
import com.tellalin.sdk.utils.HttpClient;
import com.tellalin.sdk.utils.ManifestConfigReader;
import com.tellalin.sdk.utils.RequestTokens;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the SDK state (config, networks, host listener) and joins the host calls to the caching and
 * out-stream controllers; every report to the host is posted on the main thread.
 */
public class AdManager {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AdManager instance;

    /**
     * Offer ids the server reported as no longer valid while parsing ad responses.
     */
    public static List<String> expiredOffers = new ArrayList<String>();

    /**
     * The ad server's init address; the one place the server is named, so it can be pointed elsewhere.
     */
    private String initUrl = "https://sdk.tellalin.example/init";

    /**
     * Read when the init query is built, so it must be set before the advertising-id callback
     * fires.
     */
    private String applicationId;
    private String securityKey;
    private String thirdPartyUserId = "";
    private String callbackExtraParams = "";
    private Context applicationContext;
    /**
     * The activity handed to start; it is kept as given.
     */
    private Activity assignedActivity;
    private TellalinAds.TellalinAdsListener listener;
    /**
     * Starts empty and is replaced as a whole on the main thread once init succeeds. Until then,
     * cache, show and out-stream calls receive an empty list.
     */
    private List<AdNetwork> adNetworks = new ArrayList<AdNetwork>();
    private GestureManager immersionEngine;
    private final UserDetails userDetails = new UserDetails();
    private final DataAccessConsent dataAccessConsent = new DataAccessConsent();
    private final AdPlayerViewConfig adPlayerViewConfig = new AdPlayerViewConfig();
    private final AdCacheController adCacheController = new AdCacheController();
    private final OsAdContainerManager osAdContainerManager = new OsAdContainerManager();
    // delegate of each out-stream config, so reports that carry none still reach it
    private final Map<AdConfig, TellalinAds.OSAds.OSAdsDelegate> osDelegates = new HashMap<AdConfig, TellalinAds.OSAds.OSAdsDelegate>();
    /**
     * Bound to the main looper at construction, so a report posted from any thread reaches the
     * host on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface AdCallback {
        void onComplete();
    }

    private AdManager() {
    }

    /**
     * Synchronized so that two threads calling it for the first time still share one instance.
     */
    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Reads the manifest config and checks the required permissions here; the advertising id, the
     * init request and its parsing run in the background, then the networks are created and the
     * host is told on the main thread.
     */
    public void start(Activity activity, TellalinAds.TellalinAdsListener adsListener) {
        assignedActivity = activity;
        applicationContext = activity.getApplicationContext();
        // Stored before the checks below, because startFailed reports through this listener.
        listener = adsListener;

        // Each failed check posts onSdkStartFailed and returns, so nothing later in start runs and
        // the networks stay empty.
        if (!ManifestConfigReader.loadManifestConfig(applicationContext)) {
            startFailed("could not read TellalinConfig from the manifest!");
            return;
        }
        if (!Validator.checkPermissions(applicationContext)) {
            startFailed("required permissions are missing!");
            return;
        }
        StringUtils.initGooglePlayServices(applicationContext);
        StringUtils.fetchAdvertisingId(applicationContext, new AdCallback() {
            @Override
            public void onComplete() {
                sendInitRequest();
            }
        });
    }

    /**
     * Blocking; runs on the thread that fetched the advertising id.
     */
    private void sendInitRequest() {
        // The catch covers only the steps before the post. The posted block runs later on the main
        // thread, outside this try.
        try {
            String query = RequestTokens.buildRequestQuery(applicationContext, applicationId, securityKey);
            String response = HttpClient.makeRequest(initUrl, query, RequestMethodType.POST, applicationContext);
            // Parsing runs on this background thread; only the creation of the networks waits for
            // the main thread.
            final List<AdNetworkInfo> adNetworkInfoList = NetworkMediator.parseNetworkResponse(applicationContext, response);
            // cached offers expire by the cache TTL the answer just stored
            OfferDatabase.updateOfferExpiry(applicationContext);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The networks are built on the main thread, and host calls made after
                    // onSdkStarted see them.
                    adNetworks = NetworkMediator.createNetworks(applicationContext, adNetworkInfoList);
                    Logger.i("SDK started with " + adNetworks.size() + " ad networks");
                    // Created before the host is told, so getImmersionEngine is non-null from
                    // onSdkStarted on. The gesture library loads only when the store holds a
                    // usable URL.
                    immersionEngine = new GestureManager();
                    String gesturesUrl = Store.getInstance(applicationContext).getGestureDataZipUrl();
                    if (Validator.isUsableString(gesturesUrl)) {
                        immersionEngine.loadGestureLibrary(applicationContext, gesturesUrl);
                    }
                    // The host hears the start before the cleanup task and the notification fetch
                    // are launched.
                    listener.onSdkStarted();
                    new ExpiredOfferCleanupTask(applicationContext).execute();
                    fetchNotifications();
                }
            });
        } catch (Throwable t) {
            Logger.printStackTrace("SDK start failed", t);
            // The message comes from the throwable and may be null when it carries none.
            startFailed(t.getMessage());
        }
    }

    /**
     * Fetches the notification feed the mediation answer named; each notification the parser keeps
     * is stored and its image downloaded into the notification folder. The last-seen time the
     * parser compares against is recorded once the feed is parsed.
     */
    private void fetchNotifications() {
        String notificationUrl = Store.getInstance(applicationContext).getNotificationUrl();
        // Without a usable feed URL, no request is made and nothing is stored.
        if (!Validator.isUsableString(notificationUrl)) {
            return;
        }
        new ContentFetchTask(applicationContext, RequestTokens.fillRequestTokens(applicationContext, notificationUrl), new ContentFetchTask.Callback<String>() {
            @Override
            public void onFailure(String message) {
                Logger.e(message);
            }

            @Override
            public void onSuccess(String feed) {
                try {
                    List<NotificationModel> notifications = NotificationParser.parseNotifications(feed, applicationContext);
                    // Set after parsing, so the parser compares against the previous run's value.
                    Store.getInstance(applicationContext).setLastSeen(System.currentTimeMillis());
                    // Each notification is saved before its image download starts; the image path
                    // is filled in only when that download completes. A throw inside the loop ends
                    // it, so notifications after the failing one are not stored.
                    for (final NotificationModel notification : notifications) {
                        OfferDatabase.saveNotification(applicationContext, notification);
                        if (StringUtils.isValidString(notification.getImageUrl())) {
                            // The cache file name is derived from the image URL with the
                            // "TELLALIN" tag. The folder is per application id.
                            new AttachmentDownloader(applicationContext, notification.getImageUrl(), CacheFileUtils.buildCacheFileName(notification.getImageUrl(), "TELLALIN"),
                                    CacheFileUtils.getNotificationFolderName(applicationId), new AttachmentDownloader.DownloadListener() {
                                @Override
                                public void onProgress(double progress) {
                                }

                                @Override
                                public void onError(Object error) {
                                    Logger.e((String) error);
                                }

                                @Override
                                public void onComplete(Object filePath) {
                                    OfferDatabase.updateNotificationImagePath(applicationContext, notification, (String) filePath);
                                }
                            }).execute();
                        }
                    }
                } catch (Exception e) {
                    Logger.printStackTrace("Could not store the notifications", e);
                }
            }
        }).execute();
    }

    /**
     * Logs at once and posts the host report, so the report reaches the listener on the main
     * thread whichever thread failed.
     */
    private void startFailed(final String message) {
        Logger.e("SDK start failed: " + message);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSdkStartFailed(message);
            }
        });
    }

    /**
     * Only affects init requests sent after it is called.
     */
    public void setInitUrl(String initUrl) {
        this.initUrl = initUrl;
    }

    public void setTellalinConfig(String applicationId, String securityKey) {
        this.applicationId = applicationId;
        this.securityKey = securityKey;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public String getThirdPartyUserId() {
        return thirdPartyUserId;
    }

    public String getCallbackExtraParams() {
        return callbackExtraParams;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public Activity getAssignedActivity() {
        return assignedActivity;
    }

    public List<AdNetwork> getAdNetworks() {
        return adNetworks;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public DataAccessConsent getDataAccessConsent() {
        return dataAccessConsent;
    }

    public AdPlayerViewConfig getAdPlayerViewConfig() {
        return adPlayerViewConfig;
    }

    /**
     * Null until the SDK has started.
     */
    public GestureManager getImmersionEngine() {
        return immersionEngine;
    }

    /*******  Host calls ********/

    public void cacheAd(AdConfig adConfig) {
        // The controller receives the current network list on every call, so a call made before
        // the SDK starts works on the empty list.
        adCacheController.cacheAd(adConfig, adNetworks);
    }

    public boolean isAdCached(AdConfig adConfig) {
        return adCacheController.isAdCached(adConfig, adNetworks);
    }

    public void showAd(AdConfig adConfig) {
        adCacheController.showAd(adConfig, adNetworks);
    }

    public void loadAdInContainer(Activity activity, AdConfig adConfig, ViewGroup container, int index, TellalinAds.OSAds.OSAdsDelegate delegate) {
        // Keyed by AdConfig equality, which uses screen name, reward and format. A second load for
        // an equal config, such as another "feed" video placement, replaces the stored delegate.
        osDelegates.put(adConfig, delegate);
        osAdContainerManager.loadAdInContainer(activity, adConfig, container, adNetworks, index, delegate);
    }

    /*******  Reports from the controllers and the ad screens ********/

    public void adCachingCompleted(final AdConfig adConfig, final double vc, String result, AdNetworkInfo adNetworkInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdCached(adConfig, vc);
            }
        });
    }

    public void adCachingFailed(final AdConfig adConfig, final String message, AdNetworkInfo adNetworkInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdCachingFailed(adConfig, message);
            }
        });
    }

    /**
     * The caller has already released what it held; a close follows a failure on an ad screen.
     */
    public void adFailedToShow(AdConfig adConfig, String message, AdNetworkInfo adNetworkInfo) {
        // Looks up the delegate by an equal AdConfig. No entry means a full-screen ad, and the
        // host listener hears it. The entry is not removed here; the close that follows removes
        // it.
        adFailedToShow(adConfig, message, osDelegates.get(adConfig), adNetworkInfo);
    }

    public void adFailedToShow(final AdConfig adConfig, final String message, final TellalinAds.OSAds.OSAdsDelegate delegate, AdNetworkInfo adNetworkInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onAdFailed(adConfig, message);
                } else {
                    listener.onAdFailedToShow(adConfig, message);
                }
            }
        });
    }

    /**
     * The delegate comes from the caller rather than from the map.
     */
    public void adReady(final AdConfig adConfig, AdNetworkInfo adNetworkInfo, final TellalinAds.OSAds.OSAdsDelegate delegate) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                delegate.onAdReady(adConfig);
            }
        });
    }

    public void adDisplayed(final AdConfig adConfig, AdNetworkInfo adNetworkInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdDisplayed(adConfig);
            }
        });
    }

    /**
     * A null delegate means a full-screen ad.
     */
    public void adCompleted(final AdConfig adConfig, AdNetworkInfo adNetworkInfo, final TellalinAds.OSAds.OSAdsDelegate delegate) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onAdCompleted(adConfig);
                } else {
                    listener.onAdCompleted(adConfig);
                }
            }
        });
    }

    /**
     * Always goes to the host listener, never to an out-stream delegate.
     */
    public void adGratified(final AdConfig adConfig, AdNetworkInfo adNetworkInfo, final double vc) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdGratified(adConfig, vc);
            }
        });
    }

    /**
     * Every shown ad ends here, so the slot and caching lock that the show kept are released here,
     * in the controller that ran it.
     */
    public void adClosed(final AdConfig adConfig, AdNetworkInfo adNetworkInfo) {
        // Removing the entry both picks the route and ends the map's record of this placement. For
        // example, a full-screen "home" config has no entry, so adCacheController is cleared and
        // the host listener hears onAdClosed.
        final TellalinAds.OSAds.OSAdsDelegate delegate = osDelegates.remove(adConfig);
        // OsAdContainerManager is assigned to an AdCacheController variable here, so it is one,
        // and the same clear and release calls work on either controller.
        AdCacheController controller = delegate != null ? osAdContainerManager : adCacheController;
        // The slot and lock are released on the calling thread before the report is posted, so a
        // cacheAd for the same placement made in onAdClosed finds them free.
        controller.clearSlot(adConfig);
        controller.releaseCachingLock(adConfig);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onAdClosed(adConfig);
                } else {
                    listener.onAdClosed(adConfig);
                }
            }
        });
    }

    /**
     * Goes only to the out-stream manager; the delegate map is left unchanged.
     */
    public void removePlayerContainer(AdConfig adConfig) {
        osAdContainerManager.removePlayerContainer(adConfig);
    }
}
