package com.tellalin.nexagemraid.permissions;

import android.content.Context;

import java.util.List;

/**
 * Which native features an MRAID creative may use: those its layout allows (the names below).
 */
public class ActionPermissions {
    public static final String TEL = "tel";
    public static final String SMS = "sms";
    public static final String CALENDAR = "calendar";
    public static final String STORE_PICTURE = "storePicture";

    /**
     * Matched by List.contains, so a name must be spelled exactly, case included; a null list
     * makes every check throw.
     */
    private final List<String> features;

    public ActionPermissions(Context context, List<String> features) {
        this.features = features;
    }

    /**
     * Each check is only a name lookup; it never asks Android for a runtime permission.
     */
    public boolean canDial() {
        return features.contains(TEL);
    }

    public boolean canSendSms() {
        return features.contains(SMS);
    }

    /**
     * IntentLauncher checks the calendar permission itself when it adds the event.
     */
    public boolean canAddCalendarEvent() {
        return features.contains(CALENDAR);
    }

    public boolean canStorePicture() {
        return features.contains(STORE_PICTURE);
    }
}
