package com.tellalin.sdk.adnetworks;

import com.tellalin.sdk.parser.NetworkMediator;

import java.io.Serializable;
import java.util.Map;

/**
 * One network of the mediation response. The custom data JSON is kept as a flat map of strings.
 * Two infos are equal when they name the same network with the same id, so a copy that went
 * through a Bundle still matches its network.
 */
public class AdNetworkInfo implements Serializable {

    /**
     * Serializable so it can go into an Intent extra, as UrlCheckAdNetwork.showAd does.
     */
    private final String name;
    private final String className;
    private final String integrationType;
    private final String networkId;
    private final Map<String, String> customData;
    /**
     * The fields from here on start at zero or null and are set after construction. They take no
     * part in equals or hashCode, so setting them never changes how an info matches as a map key.
     */
    private int adFormat;
    private int networkType;
    private String comScorePartnerId;
    private long cachingTimeOut;
    private int isIncent;
    private int isNonIncent;
    /**
     * 1 makes UrlCheckAdNetwork parse the answer as VAST; any other value means JSON.
     */
    private int responseFormat;
    private String requestUrl;

    /**
     * customData is parsed from its JSON text once, here. name and networkId must not be null,
     * because equals and hashCode use them without a check.
     */
    public AdNetworkInfo(String name, String className, String integrationType, String networkId, String customData) {
        this.name = name;
        this.className = className;
        this.integrationType = integrationType;
        this.networkId = networkId;
        this.customData = NetworkMediator.parseJsonToMap(customData);
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public String getIntegrationType() {
        return integrationType;
    }

    public String getNetworkId() {
        return networkId;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    /**
     * Tellalin's own networks carry "TELLALIN" in their name, the same test the cache file names
     * use.
     */
    public boolean isTellalinNetwork() {
        // The test is case-sensitive.
        return name.contains("TELLALIN");
    }

    public int getAdFormat() {
        return adFormat;
    }

    public void setAdFormat(int adFormat) {
        this.adFormat = adFormat;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setComScorePartnerId(String comScorePartnerId) {
        this.comScorePartnerId = comScorePartnerId;
    }

    /**
     * In milliseconds; 0 means not configured.
     */
    public long getCachingTimeOut() {
        return cachingTimeOut;
    }

    public void setCachingTimeOut(long cachingTimeOut) {
        this.cachingTimeOut = cachingTimeOut;
    }

    public int getIsIncent() {
        return isIncent;
    }

    public void setIsIncent(int isIncent) {
        this.isIncent = isIncent;
    }

    public int getIsNonIncent() {
        return isNonIncent;
    }

    public void setIsNonIncent(int isNonIncent) {
        this.isNonIncent = isNonIncent;
    }

    public int getResponseFormat() {
        return responseFormat;
    }

    public void setResponseFormat(int responseFormat) {
        this.responseFormat = responseFormat;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AdNetworkInfo))
            return false;
        AdNetworkInfo other = (AdNetworkInfo) o;
        // Equal infos may still differ in settings such as adFormat or requestUrl.
        return name.equals(other.name) && networkId.equals(other.networkId);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal infos always give the same hash.
        return 31 * name.hashCode() + networkId.hashCode();
    }
}
