/*
 * Hosts one MRAID layout for a card or an interstitial and answers the page's native requests. A
 * viewer builds it in createView, registers itself as the CardCallback, and adds getView to the
 * screen. loadInterstitial, called directly or after fetchContent, loads the HTML, builds the
 * intent launcher from the layout's native features, and registers a connectivity receiver. Once
 * the page has loaded, the listener gets onAdLoaded and the shake, orientation and location
 * sensors start; the display callback installs click detection. Closing stops every listener,
 * drops the layout holder, tells the listener and releases the web view.
 */
package com.tellalin.sdk.userinterface.card;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.MotionEvent;
import android.view.View;

import com.tellalin.nexagemraid.CardCallback;
import com.tellalin.nexagemraid.LocationCallback;
import com.tellalin.nexagemraid.intent.IntentLauncher;
import com.tellalin.nexagemraid.permissions.ActionPermissions;
import com.tellalin.sdk.analytics.moat.MoatManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.ConnectionReceiver;
import com.tellalin.sdk.listeners.ShakeDetector;
import com.tellalin.sdk.models.FeedbackRequest;
import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.net.ContentFetchTask;
import com.tellalin.sdk.net.SubmitFeedbackTask;
import com.tellalin.sdk.userinterface.view.MraidLayoutHolder;
import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;
import com.tellalin.sdk.utils.DeviceInfo;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.Validator;

import java.util.Arrays;

/**
 * Besides location, LocationCallback here carries the MRAID view, sensor, network and
 * native-feature callbacks, all answered in this class.
 */
public class MraidInterstitialController implements LocationCallback {

    private Context context;
    private IntentLauncher intentLauncher;
    /**
     * ImageCardViewer passes 1 and InterstitialViewer passes 2. Modes 2 and 3 handle the info
     * button, and only mode 2 stops Moat tracking.
     */
    private int mode;
    private CardCallback listener;
    private ConnectionReceiver connectionReceiver;
    /**
     * Set to null by mraidViewClose when a listener is present. Methods that check it ignore later
     * events; the rest assume it is still set.
     */
    private MraidLayoutHolder adView;
    /**
     * The card passed to the last loadInterstitial, kept so the info button and feedback can read
     * its campaign.
     */
    private BaseCard ad;

    public MraidInterstitialController(Context c, boolean expandable, int type) {
        context = c;
        mode = type;
        adView = new MraidLayoutHolder(context, expandable, type);
    }

    public MraidInterstitialController(Context c, boolean expandable, boolean isAnalyserOn, String auditId, int type) {
        context = c;
        mode = type;
        adView = new MraidLayoutHolder(context, expandable, isAnalyserOn, auditId, type);
    }

    /**
     * Runs only after the page has loaded. Shake detection needs an accelerometer and location
     * tracking needs permission; the last known fix, if any, goes to the layout before the first
     * update.
     */
    private void registerSensors() {
        if (ShakeDetector.getInstance().isAccelerometerAvailable(context.getApplicationContext())) {
            ShakeDetector.getInstance().start(context.getApplicationContext(), this);
            // Seeds the heading with the current azimuth before any change event
            // arrives.
            adView.fireHeadingChange(ShakeDetector.getInstance().orientation[0]);
        }
        if (DeviceInfo.hasLocationPermission(context.getApplicationContext())) {
            DeviceInfo.startLocationTracking(context.getApplicationContext(), this);
            Location location = DeviceInfo.getLastKnownLocation(context.getApplicationContext());
            if (null != location && adView != null)
                adView.setCurrentLocation(location);
        }
    }

    // mraid feature code starts from here
    /**
     * Mraid Call to open Camera
     */
    @Override
    public void mraidNativeFeatureOpenCamera() {
        Logger.d("mraidNativeFeatureOpenCamera");
        // intentLauncher is made in loadInterstitial; calling this before content is loaded throws
        // NullPointerException.
        intentLauncher.openCamera();
    }

    /**
     * Shake Call detected from shake detector
     */
    @Override
    public void onShake(float magnitude) {
        if (adView != null && ShakeDetector.getInstance().isListening() == true) {
            Logger.d("shake detected" + magnitude);
            // A shake reaches the layout (and its page) only while the detector is still listening.
            adView.fireShake();
        }
    }

    public void setDisplayMode(int type) {
        adView.setBackground(type);
    }

    /**
     * Location update
     */
    @Override
    public void onLocationChanged(Location location) {
        // Updates are dropped once the holder is gone or location tracking has stopped.
        if (adView != null && location != null && DeviceInfo.isLocationTracking()) {
            adView.setCurrentLocation(location);
        }
    }


    /**
     * Click handling for others
     */
    @Override
    public void onClick(View view) {
        // The view's tag is cast straight to String. Only the info button's tag has an action,
        // which toggles the info pop-up.
        final String tag = (String) view.getTag();
        switch (tag) {
            case "tellalin_tag_trigger_info_button":
                if (!isInfoPopupVisible()) {
                    setTagVisibility("tellalin_tag_info_pop_up", View.VISIBLE);
                } else {
                    setTagVisibility("tellalin_tag_info_pop_up", View.GONE);
                }
                break;
            default:
                break;
        }
    }

    public void setListener(CardCallback listener) {
        this.listener = listener;
    }

    /**
     * The order is: the layout learns its content is loaded, then the listener (a card shows and
     * starts its countdown), then the info button is set, and finally the sensors start.
     */
    @Override
    public void mraidInterstitialLoaded(TellalinMRAIDViewLayout mraidView) {
        Logger.d("mraidInterstitialLoaded");
        adView.getLayout().onContentLoaded();
        if (listener != null) {
            listener.onAdLoaded();
        }
        // The info button is shown only in modes 2 and 3, and only when the loaded card asks for
        // feedback. Mode 1 leaves the button as the layout made it.
        if (mode == 3 || mode == 2) {
            if (ad != null && ad.shouldShowFeedback()) {
                mraidView.initInfoPopup();
                setTagVisibility("tellalin_tag_trigger_info_button", View.VISIBLE);
            } else {
                setTagVisibility("tellalin_tag_trigger_info_button", View.GONE);
            }
        }
        registerSensors();
    }

    @Override
    public void mraidViewError(TellalinMRAIDViewLayout mraidView, String message) {
    }

    @Override
    public boolean mraidViewResize(TellalinMRAIDViewLayout mraidView, int newWidth, int newHeight, int offsetX, int offsetY) {
        // Every resize request is accepted as asked.
        return true;
    }

    /**
     * Call to open telephonic apps
     */
    @Override
    public void mraidNativeFeatureCallTel(String phoneNumber) {
        Logger.d("mraidNativeFeatureCallTel " + phoneNumber);
        intentLauncher.dial(phoneNumber);
    }

    /**
     * Tilt detected with its x, y and z values
     */
    @Override
    public void onTilt(String code, float x, float y, float z) {
        // Tilts, like shakes, reach the page only while the detector is listening.
        if (adView != null && ShakeDetector.getInstance().isListening() == true) {
            Logger.d("tilt detected x: " + x + " y: " + y + "z: " + z);
            adView.fireTilt(x, y, z);
        }
    }

    /**
     * Handle visibilities of tags
     */
    @Override
    public void setTagVisibility(String tag, int visibility) {
        // Showing the pop-up clears the button's colour filter (0), and hiding it tints the button
        // a partly transparent white. Visibility values other than VISIBLE and GONE leave the
        // pop-up untouched, and unknown tags do nothing.
        switch (tag) {
            case "tellalin_tag_trigger_info_button":
                adView.getLayout().getImgBtnTriggerInfoPopUp().setVisibility(visibility);
                break;
            case "tellalin_tag_info_pop_up":
                if (visibility == View.VISIBLE) {
                    int color = 0;
                    adView.getLayout().getImgBtnTriggerInfoPopUp().setColorFilter(color);
                    adView.getLayout().getTellalinInfoPopupView().setVisibility(visibility);
                } else if (visibility == View.GONE) {
                    int color = Color.parseColor("#50ffffff");
                    adView.getLayout().getImgBtnTriggerInfoPopUp().setColorFilter(color);
                    adView.getLayout().getTellalinInfoPopupView().setVisibility(visibility);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Submits feedback for the current offer and closes the view
     */
    @Override
    public void submitFeedback(String tag, String reason, String functionName) {
        // Nothing is sent, and the view is not closed, when the stored advertising id is empty.
        if (Store.getInstance(context).getAdId().length() == 0) {
            Logger.d("Unable to get advertisingId,will not call submitFeedback api");
        } else {
            // offerId stays empty when there is no loaded card or campaign, and the check below
            // then rejects it.
            String offerId = "";
            if (context != null && ad != null) {
                AdCampaign adCampaign = ad.getAdCampaign();
                if (adCampaign != null) {
                    offerId = adCampaign.getOfferId();
                }
            }

            if (!Validator.isUsableString(offerId)) {
                Logger.e("Failed to find offer id for submit feedback");
            } else {
                FeedbackRequest request = new FeedbackRequest();
                request.setReason(reason);
                request.setTag(tag);
                request.setFunctionName(functionName);
                request.setOfferId(offerId);
                request.setType("0");
                // Runs with the application context; the view is closed straight after execute
                // returns.
                new SubmitFeedbackTask(context.getApplicationContext(), request).execute();
                // In mode 2, Moat web-view tracking stops here. mraidViewClose, called next, makes
                // the same call in mode 2 when the layout is non-null.
                if (mode == 2) {
                    if (adView.getLayout() != null) {
                        MoatManager.getInstance().getMoatTracker().stopWebViewTracking();
                    }
                }
                mraidViewClose(adView.getLayout());
            }
        }
    }

    /**
     * Sets the shake properties of the shake detector
     */
    @Override
    public void setShakeProperties(String timeBetweenShakes, String threshold) {
        try {
            // Settings apply only while the detector is running, that is after registerSensors
            // started it; earlier calls are dropped. setShakeConfig takes the threshold first. Any
            // exception is logged.
            if (ShakeDetector.getInstance().isListening() == true) {
                ShakeDetector.getInstance().setShakeConfig(threshold, timeBetweenShakes);
            }
        } catch (Exception e) {
            Logger.printStackTrace("setShakeProperties Failed", e);
        }

    }


    /**
     * Mraid Call to open device calendar
     */
    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String eventJson) {
        Logger.d("mraidNativeFeatureCreateCalendarEvent " + eventJson);
        intentLauncher.addCalendarEvent(eventJson);
    }

    /**
     * Network changed, passes the current connection type
     */
    @Override
    public void onNetworkChanged() {
        // Ignored once the holder has been dropped on close. Otherwise the page gets the current
        // connection type as a string.
        if (adView != null) {
            String networkId = DeviceInfo.getConnectionType(context.getApplicationContext());
            adView.setCurrentNetwork(networkId);
        }
    }

    /**
     * Device orientation changed
     */
    @Override
    public void onOrientationChanged(float orientation) {
        // Heading changes need a magnetometer as well as a running detector.
        if (adView != null && ShakeDetector.getInstance().isMagnetometerAvailable(context.getApplicationContext()) && ShakeDetector.getInstance().isListening() == true) {
            adView.fireHeadingChange(orientation);
        }
    }

    @Override
    public void mraidViewDisplayed(TellalinMRAIDViewLayout mraidView) {
        // A display report is handled as a show, which reports onAdShown and installs the click
        // detector.
        mraidInterstitialShow(mraidView);
    }

    /**
     * Sets the tilt properties of the shake detector
     */
    @Override
    public void setTiltProperties(String timeBetweenTilts, String threshold) {
        try {
            if (ShakeDetector.getInstance().isListening() == true) {
                ShakeDetector.getInstance().setSwipeInterval(timeBetweenTilts);
            }
        } catch (Exception e) {
            Logger.printStackTrace("setTiltProperties Failed", e);
        }
    }

    public void fetchContent(String url, final String baseUrl, final BaseCard ad) {
        // On failure the listener is told the ad closed, which in ImageCardViewer runs closeCard.
        // On success the content goes through loadInterstitial with the same base URL and card.
        new ContentFetchTask(context.getApplicationContext(), url, new ContentFetchTask.Callback<String>() {
            @Override
            public void onFailure(String message) {
                Logger.i(message);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onSuccess(String content) {
                loadInterstitial(content, baseUrl, ad);
            }
        }).execute();
    }

    /**
     * intentLauncher, which every native-feature call uses, exists only after this runs. Its
     * permissions come from the layout's nativeFeatures list. The receiver listens for
     * connectivity and Wi-Fi state broadcasts; if registration throws, the failure is logged and
     * the ad still loads.
     */
    public void loadInterstitial(String html, final String baseUrl, final BaseCard ad) {
        if (adView != null) {
            this.ad = ad;
            adView.loadContent(baseUrl, html, this, ad);
            intentLauncher = new IntentLauncher(context, new ActionPermissions(context.getApplicationContext(), Arrays.asList(adView.getLayout().nativeFeatures)));
            connectionReceiver = new ConnectionReceiver(this);

            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                context.registerReceiver(connectionReceiver, filter);
            } catch (Throwable e) {
                Logger.e("Local Broadcast not available");
            }
        } else {
            // adView is null here only after a close. The listeners stop and the listener is told
            // the ad closed, with no null check on listener.
            stopListeners();
            listener.onAdClosed();
        }
    }

    @Override
    public void mraidViewClose(TellalinMRAIDViewLayout mraidView) {
        Logger.d("mraidViewClose");
        // Sensors and the receiver stop first. The holder is dropped and the listener told only
        // when both are present, so a second close does not notify again; a non-null layout always
        // has its web view released.
        stopListeners();
        if (adView != null) {
            if (listener != null) {
                adView = null;
                listener.onAdClosed();
            }
        }
        if (mode == 2) {
            if (mraidView != null) {
                MoatManager.getInstance().getMoatTracker().stopWebViewTracking();
            }
        }
        if (mraidView != null) {
            mraidView.releaseWebView(mraidView.getWebView());
        }
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String uri) {
        Logger.d("mraidNativeFeaturePlayVideo " + uri);
        intentLauncher.playVideo(uri);
    }

    /**
     * Sets the heading properties of the shake detector
     */
    @Override
    public void setHeadingProperties(String timeBetweenOrientations, String threshold) {
        try {
            if (ShakeDetector.getInstance().isListening() == true) {
                ShakeDetector.getInstance().setOrientationInterval(timeBetweenOrientations);
            }
        } catch (Exception e) {
            Logger.printStackTrace("setHeadingProperties Failed", e);
        }
    }

    @Override
    public boolean isInfoPopupVisible() {
        // Returns false when the layout has no pop-up view.
        return adView.getLayout().getTellalinInfoPopupView() != null && adView.getLayout().getTellalinInfoPopupView().getVisibility() == View.VISIBLE;
    }


    public View getView() {
        // Must be called before any close, because mraidViewClose sets adView to null.
        return adView.obtainLayout();
    }

    @Override
    public void mraidViewDismissed(TellalinMRAIDViewLayout mraidView) {
        mraidViewClose(mraidView);

    }

    @Override
    public void mraidNativeFeaturePlayAudio(String url) {
        Logger.d("mraidNativeFeaturePlayAudio");
        intentLauncher.playAudio(url);
    }

    void openCardAction(final String url, final String packageName) {
        // The route for the viewers' openIntent. It needs loadInterstitial to have created
        // intentLauncher.
        intentLauncher.openCardAction(url, packageName);
    }

    // mraid feature code finish here

    public void pauseView() {
        // Does nothing once the holder has been dropped or has no layout, so viewers can call it
        // after a close.
        if (adView != null && adView.getLayout() != null) {
            adView.getLayout().pauseWebView();
        }
    }

    @Override
    public void mraidInterstitialShow(TellalinMRAIDViewLayout mraidView) {
        Logger.d("mraidInterstitialShow");
        if (listener != null) {
            listener.onAdShown();
        }
        // The touch listener returns false, so the web view still handles every touch. Each
        // ACTION_UP, the end of every tap or scroll, is reported to the listener as a click.
        adView.getLayout().getWebView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onAdClicked();
                }
                return false;
            }
        });
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        Logger.d("mraidNativeFeatureOpenBrowser " + url);
        // Opening a browser also reports a click, before the URL is opened.
        if (listener != null) {
            listener.onAdClicked();
        }
        intentLauncher.openUrl(url);
    }

    public void stopListeners() {
        // Each step checks its own state, and the receiver is set to null in finally, so a
        // repeated call skips the unregister even if the first one threw.
        if (ShakeDetector.getInstance().isListening() == true) {
            ShakeDetector.getInstance().stop();
        }
        if (DeviceInfo.hasLocationPermission(context.getApplicationContext()) && DeviceInfo.isLocationTracking()) {
            DeviceInfo.stopLocationTracking(context.getApplicationContext());
        }
        try {
            if (connectionReceiver != null) {
                context.unregisterReceiver(connectionReceiver);
            }
        } catch (Throwable e) {
            Logger.e("Local Broadcast not available");
        } finally {
            connectionReceiver = null;
        }
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
        Logger.d("mraidNativeFeatureStorePicture " + url);
        intentLauncher.downloadPicture(url);

    }

    @Override
    public void mraidNativeFeatureSendSms(String numbers) {
        Logger.d("mraidNativeFeatureSendSms " + numbers);
        intentLauncher.sendSms(numbers);
    }

    @Override
    public void mraidNativeFeatureSendMail(String text) {
        Logger.d("mraidNativeFeatureSendMail " + text);
        intentLauncher.sendEmail(text);
    }

    /**
     * Openintent returned
     */
    @Override
    public void mraidNativeFeatureOpenIntent(String url) {
        Logger.d("mraidNativeFeatureOpenIntent " + url);
        // Intent requests go back to the listener, which picks the package name: the card's for
        // ImageCardViewer, and none for InterstitialViewer.
        if (listener != null) {
            listener.openIntent(url);
        }
    }

    @Override
    public void mraidNativeFeatureSendWhatsApp(String text) {
        intentLauncher.sendWhatsApp(text);
    }

    @Override
    public void mraidNativeFeatureSendMessage(String text) {
        intentLauncher.sendMessage(text);

    }


}
