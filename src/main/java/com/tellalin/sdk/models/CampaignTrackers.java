package com.tellalin.sdk.models;

import com.tellalin.sdk.net.RequestMethodType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An extra action shown with a video (its action url and icon) and the trackers sent, with GET,
 * when it is clicked.
 */
public class CampaignTrackers implements Serializable {

    private String action;
    private String icon;
    private String offerId;
    /**
     * Final and never null; callers fill it in place through getExtraTrackerUrls instead of
     * replacing it.
     */
    private final List<String> extraTrackerUrls = new ArrayList<String>();
    /**
     * Fixed to GET for every instance; there is no setter.
     */
    private final RequestMethodType requestMethod = RequestMethodType.GET;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    /**
     * The click trackers; the parser adds to this list.
     */
    public List<String> getExtraTrackerUrls() {
        return extraTrackerUrls;
    }

    public RequestMethodType getRequestMethod() {
        return requestMethod;
    }
}
