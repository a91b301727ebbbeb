/*
 * Holds six private string fields, each filled only through its own setter. It implements
 * Serializable, so the values travel along when an object holding it is serialized.
 */
package com.tellalin.sdk.analytics.partners;

import java.io.Serializable;

/**
 * Audience measurement values of a campaign, kept with the campaign.
 */
public class NielsenData implements Serializable {

    /**
     * Fields start as null, not empty, until their setters run.
     */
    private String ca;
    private String ci;
    private String key;
    private String url;
    private String creativeId;
    private String placementId;

    public void setCa(String ca) {
        this.ca = ca;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }
}
