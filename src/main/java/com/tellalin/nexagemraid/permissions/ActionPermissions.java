package com.tellalin.nexagemraid.permissions;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tellalin.sdk.utils.DeviceInfo;

import java.util.List;

/**
 * Which native features an MRAID creative may use: those its layout allows (the names below) that
 * the device can also carry out.
 */
public class ActionPermissions {
    public static final String TEL = "tel";
    public static final String SMS = "sms";
    public static final String CALENDAR = "calendar";
    public static final String STORE_PICTURE = "storePicture";

    private final Context context;
    private final List<String> features;

    public ActionPermissions(Context context, List<String> features) {
        this.context = context;
        this.features = features;
    }

    public boolean canDial() {
        return features.contains(TEL) && hasTelephony();
    }

    public boolean canSendSms() {
        return features.contains(SMS) && hasTelephony();
    }

    /**
     * IntentLauncher checks the calendar permission itself when it adds the event.
     */
    public boolean canAddCalendarEvent() {
        return features.contains(CALENDAR);
    }

    public boolean canStorePicture() {
        return features.contains(STORE_PICTURE) && DeviceInfo.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
