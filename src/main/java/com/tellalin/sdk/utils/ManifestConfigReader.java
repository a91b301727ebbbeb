/*
 * Parses the config XML into three strings and applies them. A usable isDebugEnabled value
 * switches Logger output, the third-party user id held by AdManager is copied into Store, and the
 * credentials go to AdManager.setTellalinConfig. The result is true only when both applicationID
 * and securityKey are usable. checkPermission, which stands apart, warns through a log line and a
 * toast when a permission is missing.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads app credentials from the XML resource named by the "TellalinConfig" meta-data entry in the
 * manifest.
 */
public class ManifestConfigReader {
    public static boolean loadManifestConfig(final Context context) {
        boolean retVal = false;
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt gives 0 for a missing key, and getXml(0) then throws; a manifest with
            // no meta-data leaves metaData null. Both end in the catch below and return false.
            int tellalinConfig = ai.metaData.getInt("TellalinConfig");
            Logger.d("Tellalin Config resource :" + tellalinConfig);
            String applicationID = "";
            String securityKey = "";
            String isDebugEnabled = "";

            XmlResourceParser parser = context.getResources().getXml(tellalinConfig);

            int eventType = parser.getEventType();

            // A start tag stores its own name as a marker; the following text then replaces the marker
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Example: <applicationID>abc</applicationID> sets applicationID to the marker
                // "applicationID" at the start tag, and the TEXT event then replaces it with
                // "abc".
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    Logger.d("Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    Logger.d("Start tag " + parser.getName());
                    if (parser.getName().equalsIgnoreCase("applicationID")) {
                        applicationID = "applicationID";
                    }
                    if (parser.getName().equalsIgnoreCase("securityKey")) {
                        securityKey = "securityKey";
                    }
                    if (parser.getName().equalsIgnoreCase("isDebugEnabled")) {
                        isDebugEnabled = "isDebugEnabled";
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    Logger.d("End tag " + parser.getName());
                } else if (eventType == XmlPullParser.TEXT) {
                    // While securityKey still holds its marker, the incoming text is the key
                    // itself, so the log prints "****" in its place.
                    Logger.d("Text " + (securityKey.equalsIgnoreCase("securityKey") ? "****" : parser.getText()));
                    if (applicationID.equalsIgnoreCase("applicationID")) {
                        applicationID = parser.getText();
                    }
                    if (securityKey.equalsIgnoreCase("securityKey")) {
                        securityKey = parser.getText();
                    }
                    if (isDebugEnabled.equalsIgnoreCase("isDebugEnabled")) {
                        isDebugEnabled = parser.getText();
                    }
                }
                eventType = parser.next();
            }
            parser.close();

            Logger.d("appID = " + applicationID + " securityKey = " + (securityKey.length() > 0 ? "****" : "") + " isDebugEnabled = " + isDebugEnabled);

            // "true" in any case enables logging, and any other usable value disables it. When the
            // tag is absent the Logger setting is left unchanged.
            if (Validator.isUsableString(isDebugEnabled)) {
                Logger.setShouldLog(context, "true".equalsIgnoreCase(isDebugEnabled));
            }
            // This runs before the credential check, so the third-party user id is stored even
            // when the method then returns false.
            if (StringUtils.isValidString(AdManager.getInstance().getThirdPartyUserId())) {
                Store.getInstance(AdManager.getInstance().getApplicationContext())
                        .setThirdPartyUserId(AdManager.getInstance().getThirdPartyUserId());
            }
            // Both credentials are required; any exception earlier in the method also leaves
            // retVal false.
            if (Validator.isUsableString(applicationID) && Validator.isUsableString(securityKey)) {
                AdManager.getInstance().setTellalinConfig(applicationID, securityKey);
                retVal = true;
            } else {
                return false;
            }
        } catch (Throwable th) {
            Logger.printStackTrace("Could not get app detail from manifest", th);
        }

        return retVal;
    }

    /**
     * Returns true when DeviceInfo reports the permission as granted. Otherwise it logs an error
     * and shows a toast naming the permission, then returns false.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean result = true;

        if (!DeviceInfo.hasPermission(context, permission)) {
            Logger.e("Undefined permission: " + permission + ", Please make sure you have added this permission in manifest");
            ToastUtils.showToast(context, "Undefined permission: " + permission);
            result = false;
        }
        return result;
    }
}
