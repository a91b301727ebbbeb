/*
 * Gathers the checks the SDK runs before doing work: configuration, manifest permissions, network
 * access, string and URL validity, and campaign trackers. It also has a helper that posts a
 * Runnable to an Activity's UI thread. Failing checks log the reason, and checkInternet also shows
 * a toast.
 */
package com.tellalin.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.util.List;

public class Validator {

    /**
     * With a null activity the action is dropped and only logged.
     */
    public static void runOnActivity(Runnable action, Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(action);// posting to the UI thread
        } else {
            Logger.i("activity not found!");
        }
    }

    /**
     * The application id is checked before the security key, so only the first problem is logged.
     * When both pass, a valid third-party user id is also copied into Store.
     */
    public static boolean validateConfig() {
        if (!isUsableString(AdManager.getInstance().getApplicationId())) {
            Logger.i("Provide a valid Application Id!");
            return false;
        } else if (!isUsableString(AdManager.getInstance().getSecurityKey())) {
            Logger.i("Provide a valid Security Key!");
            return false;
        }
        if (StringUtils.isValidString(AdManager.getInstance().getThirdPartyUserId())) {
            Store.getInstance(AdManager.getInstance().getApplicationContext()).setThirdPartyUserId(AdManager.getInstance().getThirdPartyUserId());
        }
        return true;
    }

    public static boolean checkPermissions(Context context) {
        Logger.d("checking permissions...");
        // INTERNET is checked first, so only the first missing permission is logged.
        if (!ManifestConfigReader.checkPermission(context, Manifest.permission.INTERNET)) {
            Logger.e("missing permission: " + Manifest.permission.INTERNET);
        } else if (!ManifestConfigReader.checkPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            Logger.e("missing permission: " + Manifest.permission.ACCESS_NETWORK_STATE);
        } else {
            return true;
        }
        return false;
    }

    public static boolean hasTrackers(TellalinEvents event, AdCampaign aCampaign) {
        // A missing entry for the event and an empty list both count as having no trackers;
        // aCampaign and its tracker map must be non-null.
        List<String> trackers = aCampaign.getTrackers().get(event.getDescription());
        return !(trackers == null || trackers.isEmpty());
    }

    public static boolean isUsableString(String value) {
        // Whitespace-only strings pass, while " NULL " is rejected because its trimmed value
        // equals null, ignoring case.
        return value != null && !value.isEmpty() && !"null".equalsIgnoreCase(value.trim());
    }

    public static boolean checkInternet(Context context) {
        boolean connected = true;
        if (!DeviceInfo.isNetworkConnected(context)) {
            ToastUtils.showToast(context, "Problem connecting to the internet. Please Check your Internet connection.");
            Logger.i("no internet connection: Problem connecting to the internet. Please Check your Internet connection.");
            connected = false;
        }
        return connected;
    }

    public static boolean isValidUrl(String url) {
        boolean valid = false;
        // Both checks must pass, and the pattern is applied to the lowercased URL.
        if (URLUtil.isValidUrl(url))
            valid = Patterns.WEB_URL.matcher(url.toLowerCase()).matches();
        return valid;
    }
}
