/*
 * Holds thirteen private string fields about the app's user, each starting as the empty string
 * rather than null, and exposes each through a plain getter. The device position is not stored
 * here: getDeviceLocation asks DeviceInfo afresh on every call.
 */
package com.tellalin.sdk;

import android.content.Context;
import android.location.Location;

import com.tellalin.sdk.utils.DeviceInfo;

/**
 * What the host tells about its user, sent with ad requests unless GDPR restricts it; empty when
 * not told.
 */
public class UserDetails {
    private String mobileNumber = "";
    private String emailAddress = "";
    private String maturityRating = "";
    private String name = "";
    private String age = "";
    private String sex = "";
    /**
     * Free text describing the user's location, separate from the GPS fix that getDeviceLocation
     * returns.
     */
    private String location = "";
    private String maritalStatus = "";
    private String birthday = "";
    private String facebookId = "";
    private String twitterHandle = "";
    private String educationInformation = "";
    private String nationality = "";

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getMaturityRating() {
        return maturityRating;
    }

    public String getName() {
        return name;
    }

    public String getAge() {
        return age;
    }

    public String getSex() {
        return sex;
    }

    public String getLocation() {
        return location;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public String getEducationInformation() {
        return educationInformation;
    }

    public String getNationality() {
        return nationality;
    }

    /**
     * The device's last known fix; null without a location permission or a fix.
     */
    public Location getDeviceLocation(Context context) {
        // Nothing is cached, so two calls may give different fixes, or null after a fix or
        // permission is lost.
        return DeviceInfo.getLastKnownLocation(context);
    }
}
