package com.tellalin.nexagemraid;

import android.location.Location;
import android.view.View;

import com.tellalin.sdk.userinterface.view.layout.TellalinMRAIDViewLayout;

/**
 * Everything an MRAID view reports: its own lifecycle, the native features its creative asks for,
 * sensor, location and network changes, and the info button and feedback popup. Clicks on the
 * info button come through onClick.
 */
public interface LocationCallback extends View.OnClickListener {

    /**
     * Each lifecycle call carries its view, so one listener can serve several views.
     */
    void mraidInterstitialLoaded(TellalinMRAIDViewLayout mraidView);

    void mraidInterstitialShow(TellalinMRAIDViewLayout mraidView);

    void mraidViewDisplayed(TellalinMRAIDViewLayout mraidView);

    void mraidViewClose(TellalinMRAIDViewLayout mraidView);

    void mraidViewDismissed(TellalinMRAIDViewLayout mraidView);

    void mraidViewError(TellalinMRAIDViewLayout mraidView, String message);

    /**
     * @return true when the view may take the new size
     */
    boolean mraidViewResize(TellalinMRAIDViewLayout mraidView, int newWidth, int newHeight, int offsetX, int offsetY);

    /**
     * Each feature call gets the creative's argument as given, unparsed.
     */
    void mraidNativeFeatureCallTel(String phoneNumber);

    void mraidNativeFeatureSendSms(String numbers);

    void mraidNativeFeatureSendMail(String text);

    void mraidNativeFeatureSendWhatsApp(String text);

    void mraidNativeFeatureSendMessage(String text);

    void mraidNativeFeatureCreateCalendarEvent(String eventJson);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeaturePlayVideo(String uri);

    void mraidNativeFeaturePlayAudio(String url);

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeatureOpenIntent(String url);

    void mraidNativeFeatureOpenCamera();

    void onShake(float magnitude);

    /**
     * @param code direction of the tilt: RIGHT, LEFT, TOP or BOTTOM
     */
    void onTilt(String code, float x, float y, float z);

    void onOrientationChanged(float orientation);

    void onLocationChanged(Location location);

    void onNetworkChanged();

    /**
     * Times and thresholds come as strings, so the implementer parses them.
     */
    void setShakeProperties(String timeBetweenShakes, String threshold);

    void setTiltProperties(String timeBetweenTilts, String threshold);

    void setHeadingProperties(String timeBetweenOrientations, String threshold);

    void setTagVisibility(String tag, int visibility);

    boolean isInfoPopupVisible();

    void submitFeedback(String tag, String reason, String functionName);
}
