/*
 * Static helpers that read device, app, screen, network, battery and location details and return
 * them mostly as strings, with "" or "Unknown" when a system service or value is unavailable.
 * Several getters, and hasLocationPermission, first check the AdManager consent object and return
 * a blank result when it reports a GDPR restriction; since every location method goes through
 * hasLocationPermission, that restriction also shuts off location. Location uses shared static
 * state: startLocationTracking sets the tracking flag and calls startLocationListener, which posts
 * listener creation to the main thread. The listener stores each fix in lastLocation and passes it
 * to the callback only while tracking is on. When tracking is off, it removes itself after the
 * first fix. stopLocationTracking clears both the flag and the listener.
 */
package com.tellalin.sdk.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tellalin.sdk.models.Store;
import com.tellalin.nexagemraid.LocationCallback;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.debugging.Logger;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Written both by getLastKnownLocation and by the listener's onLocationChanged, so a later
     * getLastKnownLocation call can replace a fix the listener delivered.
     */
    private static Location lastLocation = null;
    /**
     * Non-null while a listener has been created; startLocationListener uses it as the guard
     * against registering a second one, and it is set back to null when the listener is removed.
     */
    private static LocationListener locationListener = null;
    /**
     * Reassigned by each location entry point; the listener's self-removal and
     * stopLocationTracking use whichever manager was stored last.
     */
    private static LocationManager locationManager = null;
    /**
     * When true, the listener stays registered and forwards fixes to its callback; when false, it
     * works one-shot.
     */
    private static boolean locationTracking = false;

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    public static String getAppPackageName(Context context) {
        if (AdManager.getInstance().getDataAccessConsent().isGDPRRestricted()) {
            return "";
        }
        String packageName = context.getPackageName();
        return packageName == null ? "" : packageName;
    }

    public static String getDeviceType(Context context) {
        // Masking keeps only the screen size bits. Undefined, small and normal sizes give "Phone";
        // large and xlarge give "Tablet".
        int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String deviceType = "Phone";

        if (screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            deviceType = "Tablet";
        }

        return deviceType;
    }

    /**
     * @return device name in format manufacturer model eg. Samsung GT-i9000
     */
    static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The match is case-sensitive. Manufacturer "abc" with model "abc X1" gives "Abc X1", but
        // with model "X1" gives "Abc X1" from the else branch, and "ABC" with "abc X1" gives "ABC
        // abc X1".
        if (model.startsWith(manufacturer))
            return capitalize(model);
        else
            return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        // Only the first character is changed; the rest of the string is kept as it is.
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    static String getDensityBucket(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Each bucket is a half-open range ending at its upper value: density 2.625 gives "XXHDPI"
        // and exactly 2.0 gives "XHDPI". Zero, negative or above 4.0 falls through to "UNKNOWN".
        return density > 0 && density <= 0.75 ? "LDPI" :
                density > 0.75 && density <= 1.0 ? "MDPI" :
                        density > 1.0 && density <= 1.5 ? "HDPI" :
                                density > 1.5 && density <= 2.0 ? "XHDPI" :
                                        density > 2.0 && density <= 3.0 ? "XXHDPI" :
                                                density > 3.0 && density <= 4.0 ? "XXXHDPI" :
                                                        "UNKNOWN";
    }

    static String getScreenWidth(Context context) {
        String strScreenWidth;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            strScreenWidth = "";
        } else {
            // Fills the metrics from the default display in pixels; the result is the width as a
            // decimal string, or "" when no WindowManager is returned.
            wm.getDefaultDisplay().getMetrics(metrics);
            strScreenWidth = "" + metrics.widthPixels;
        }
        return strScreenWidth;
    }

    static String getScreenHeight(Context context) {
        String strScreenHeight;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        if (wm == null) {
            strScreenHeight = "";
        } else {
            // Same lookup as getScreenWidth, but returns the height in pixels.
            wm.getDefaultDisplay().getMetrics(metrics);
            strScreenHeight = "" + metrics.heightPixels;
        }
        return strScreenHeight;
    }

    static String getXdpi(Context context) {
        String strXdpi;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        if (wm == null) {
            strXdpi = "";
        } else {
            // xdpi is a float, so the string keeps its fractional part.
            wm.getDefaultDisplay().getMetrics(metrics);
            strXdpi = "" + metrics.xdpi;
        }
        return strXdpi;
    }

    static String getYdpi(Context context) {
        String strYdpi;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        if (wm == null) {
            strYdpi = "";
        } else {
            wm.getDefaultDisplay().getMetrics(metrics);
            strYdpi = "" + metrics.ydpi;
        }
        return strYdpi;
    }

    static String getNetworkOperatorName(Context context) {
        String strNetworkOperatorName;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            strNetworkOperatorName = "";
        } else {
            // The telephony service can return null here, which is mapped to "" below so callers
            // always get a string.
            strNetworkOperatorName = tm.getNetworkOperatorName();

            if (strNetworkOperatorName == null) {
                strNetworkOperatorName = "";
            }
        }
        return strNetworkOperatorName;
    }

    public static String getCountryCode(Context context) {
        String strCountryISOName;
        // Under a GDPR restriction the result is "Unknown" without touching telephony, while a
        // missing TelephonyManager gives "" instead.
        if (AdManager.getInstance().getDataAccessConsent().isGDPRRestricted()) {
            return "Unknown";
        } else {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (tm == null) {
                strCountryISOName = "";
            } else {
                strCountryISOName = tm.getNetworkCountryIso();

                // Any value that StringUtils.isValidString rejects is reported as "Unknown".
                if (!StringUtils.isValidString(strCountryISOName)) {
                    strCountryISOName = "Unknown";
                }
            }
        }
        return strCountryISOName;
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean hasPermission(Context context, String permissionName) {
        // checkCallingOrSelfPermission also grants when the calling process holds the permission,
        // not only this app.
        return context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Context context) {
        if (AdManager.getInstance().getDataAccessConsent().isGDPRRestricted()) {
            return false;
        } else {
            // Either coarse or fine location is enough; this result gates getLastKnownLocation,
            // startLocationListener, startLocationTracking and stopLocationTracking.
            return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    public static String getAppVersionName(Context context) {
        if (AdManager.getInstance().getDataAccessConsent().isGDPRRestricted()) {
            return "";
        } else {
            String versionName = "";
            PackageInfo pi;
            try {
                PackageManager pm = context.getPackageManager();
                // Flag 0 asks for basic package info only. Any exception here leaves the version
                // name as "" after it is logged.
                pi = pm.getPackageInfo(context.getPackageName(), 0);
                versionName = pi.versionName;
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
            return versionName;
        }
    }

    public static String getOsVersion() {
        return AdManager.getInstance().getDataAccessConsent().isGDPRRestricted() ? "" : Build.VERSION.RELEASE;
    }

    public static String getNetworkType(Context ctx) {
        String networkClass = "";

        try {
            // The telephony query runs before the Wi-Fi check, so an exception from it gives ""
            // even when Wi-Fi is the active network.
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                networkClass = "";
            } else {
                int networkType = telephonyManager.getNetworkType();
                ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    networkClass = "";
                } else {
                    NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                    // An active Wi-Fi network takes precedence, so the radio type below is only
                    // used otherwise.
                    if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkClass = "Wifi";
                    } else {
                        switch (networkType) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                networkClass = "2G";
                                break;

                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                networkClass = "3G";
                                break;

                            case TelephonyManager.NETWORK_TYPE_LTE:
                                networkClass = "4G";
                                break;

                            // Any type not listed, including IWLAN, unknown and newer radio types
                            // such as 5G NR, maps to "Unknown".
                            case TelephonyManager.NETWORK_TYPE_IWLAN:
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                            default:
                                networkClass = "Unknown";
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // Any exception, for example a refused telephony query, is logged and turns the result
            // into "".
            networkClass = "";
        }
        return networkClass;
    }

    /**
     * Can be wifi, cell, wimax, offline or unknown.
     *
     * @param ctx
     * @return
     */
    public static String getConnectionType(Context ctx) {
        // Stays "unknown" for connected networks other than Wi-Fi, mobile or WiMAX, and when an
        // exception is caught.
        String connectionType = "unknown";

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                // Without a ConnectivityManager the result is "", which differs from the "unknown"
                // default.
                return "";
            } else {
                NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                if (activeInfo != null && activeInfo.isConnected()) {
                    if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        connectionType = "wifi";
                    } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        connectionType = "cell";
                    } else if (getSdkInt() >= Build.VERSION_CODES.FROYO && activeInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                        connectionType = "wimax";
                    }
                } else {
                    // A null active network, or one that is not connected, is reported as
                    // "offline".
                    connectionType = "offline";
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return connectionType;
    }

    /**
     * True when connected over wifi, cell or wimax.
     *
     * @param ctx
     * @return
     */
    public static boolean isNetworkConnected(Context ctx) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            } else {
                NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
                // Uses the same classification as getConnectionType, so a connected network of any
                // other type, such as Ethernet, still returns false.
                if (activeInfo != null && activeInfo.isConnected()) {
                    if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return true;
                    } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return true;
                    } else if (getSdkInt() >= Build.VERSION_CODES.FROYO && activeInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
        return false;
    }

    public static boolean isExternalStorageMounted(Context mContext) {

        boolean mounted = false;

        // Without the write permission the result is false even when the storage is mounted.
        if (hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        return mounted;
    }

    @SuppressLint("MissingPermission")
    public static Location getLastKnownLocation(Context context) {
        try {
            if (hasLocationPermission(context)) {

                // Only the network provider is queried. If that call throws, lastLocation keeps
                // its earlier value; if it returns null, an earlier fix is overwritten with null.
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {

                    try {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception e) {
                        Logger.printStackTrace(e);
                    }

                    if (lastLocation != null) {
                        Logger.i("Last Location " + lastLocation.toString() + ":" + " Longitude: " + lastLocation.getLongitude() + " Latitude: " + lastLocation.getLatitude());
                    }
                }
            } else {
                // Without consent or permission no earlier fix is kept or handed out.
                lastLocation = null;
            }
        } catch (Throwable tr) {
            Logger.printStackTrace("Error in getting location", tr);
        }

        return lastLocation;
    }

    public static void startLocationListener(Context context, final LocationCallback callback) {
        try {
            if (hasLocationPermission(context)) {
                // The manager is stored before the guard, so a call made while a listener already
                // exists only replaces the stored manager.
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationListener == null) {
                    // Posted to the main looper because this requestLocationUpdates overload
                    // delivers callbacks on the calling thread's Looper, which an arbitrary caller
                    // thread may not have. The callback passed to a later call is ignored while a
                    // listener exists, since the listener keeps the one it was created with.
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        @SuppressLint("MissingPermission")
                        public void run() {
                            // A second start posted before this one ran finds the listener made.
                            if (locationListener != null)
                                return;
                            locationListener = new LocationListener() {
                                @Override
                                public void onStatusChanged(String provider, int status, Bundle extras) {
                                    Logger.i("onStatusChanged" + provider);
                                }

                                @Override
                                public void onProviderEnabled(String provider) {
                                    Logger.i("onProviderEnabled" + provider);
                                }

                                @Override
                                public void onProviderDisabled(String provider) {
                                    Logger.i("onProviderDisabled" + provider);
                                }

                                // Called when a new location is found by the
                                // available location provider.
                                @Override
                                public void onLocationChanged(Location location) {
                                    if (location != null) {
                                        Logger.i("onLocationChanged " + location.toString() + ":" + location.getLongitude() + location.getLatitude());
                                        // Stored whether or not tracking is on, so
                                        // getLastKnownLocation callers can also see fixes
                                        // delivered here.
                                        lastLocation = location;
                                        if (callback != null) {
                                            if (isLocationTracking()) {
                                                callback.onLocationChanged(location);
                                            }
                                        }
                                        // In one-shot mode the listener removes itself after the
                                        // first non-null fix, and the field is cleared so a later
                                        // start can register a new one.
                                        if (!locationTracking) {
                                            try {
                                                locationManager.removeUpdates(this);
                                                locationListener = null;
                                            } catch (Exception e) {
                                                Logger.e("Could not remove the location listener");
                                            }
                                        }
                                    }
                                }
                            };
                            try {
                                // Asks for updates at most every 120000 ms (two minutes) and only
                                // after a move of 500 metres. If this throws, locationListener
                                // stays set, so later starts skip registration until
                                // stopLocationTracking clears it.
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 120000L, 500.0F,
                                        locationListener);
                            } catch (Exception e) {
                                Logger.printStackTrace(e);
                            }
                        }
                    });
                }
            }
        } catch (Throwable tr) {
            Logger.printStackTrace("Error in getting location", tr);
        }

    }

    public static boolean isLocationTracking() {
        return locationTracking;
    }

    public static void startLocationTracking(Context context, LocationCallback callback) {
        if (hasLocationPermission(context)) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Set before the listener is started, so a newly created listener stays registered; an
            // existing one-shot listener also switches to forwarding from its next fix.
            locationTracking = true;
            startLocationListener(context, callback);
        }
    }

    public static void stopLocationTracking(Context context) {
        if (hasLocationPermission(context)) {

            // If the start is still waiting on the main thread, the listener is null, so nothing
            // here runs and the flag stays true; the posted task then registers a tracking
            // listener.
            if (locationListener != null) {
                locationTracking = false;
                // Removes updates through the stored manager, which every entry point assigns
                // before a listener is created.
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            }
        }
    }

    static String getAddressJson(Context context, Location location) {
        JSONObject addressData = new JSONObject();
        if (location != null) {
            try {
                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                // at most 1 result is requested
                List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null) {
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        if (address != null) {
                            // With Android's org.json, putting a null value removes the key, so
                            // fields the address lacks do not appear in the JSON.
                            addressData.put("pin", address.getPostalCode());
                            addressData.put("country", address.getCountryName());
                            addressData.put("countryCode", address.getCountryCode());
                            addressData.put("state", address.getAdminArea());
                            addressData.put("city", address.getLocality());
                            addressData.put("locality", address.getSubLocality());
                            addressData.put("area", address.getSubAdminArea());
                            Logger.i(address.toString());
                            Logger.i(addressData.toString());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
            }
        }
        // A null location, no results or a failure all give "{}".
        return addressData.toString();
    }

    public static String getAppUuid(Context context) {
        return Store.getInstance(context).getOrCreateAppUuid();
    }

    public static String getScreenResolution() {
        // Uses the system Resources rather than a context, formatted as width "X" height, for
        // example "1080X2340".
        return Resources.getSystem().getDisplayMetrics().widthPixels + "X" +  Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static String getBatteryLevel(Context context){
      // Registering a null receiver only returns the current sticky battery intent; nothing stays
      // registered.
      Intent intent= context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Level 57 on scale 100 gives 57.0, so the result is "57". With no intent the division is
        // 0/0, which is NaN, and the int cast gives "0". If both extras are missing, -1/-1 gives
        // "100".
        float batteryPercentage=((intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 0)/(float)(intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 0))*100;
        return String.valueOf((int)batteryPercentage);

    }
}
