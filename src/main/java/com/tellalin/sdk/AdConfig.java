package com.tellalin.sdk;

import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.enums.OutStreamType;

import java.io.Serializable;

/**
 * One ad placement as the host asks for it. A placement is identified by screen name, reward and
 * format (the caching slot and lock key); the out-stream type and the size and IGA values only
 * shape the request.
 */
public class AdConfig implements Serializable {

    /**
     * Fields are public and take part in equals, so changing one after the config is a map key
     * loses its entry.
     */
    public String screenName;
    public boolean isRewarded;
    /**
     * Video unless the host sets another format.
     */
    public int adFormat = AdFormat.VIDEO.getValue();
    public OutStreamType outStreamVideoType = OutStreamType.NONE;
    /**
     * Requested ad size; 0 sends the device's screen size.
     */
    public int sWidth;
    public int sHeight;
    public int igaType;

    public String toStringForLog() {
        return "AdConfig[screen: " + screenName + ", rewarded: " + isRewarded + ", format: " + adFormat
                + ", out-stream: " + outStreamVideoType + "]";
    }

    /**
     * Out-stream type, size and IGA type are left out, so configs that differ only there count as
     * the same placement.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AdConfig))
            return false;
        AdConfig other = (AdConfig) o;
        return isRewarded == other.isRewarded && adFormat == other.adFormat
                && (screenName == null ? other.screenName == null : screenName.equals(other.screenName));
    }

    @Override
    public int hashCode() {
        // A null screen name hashes as 0 and equals only another null name.
        int result = screenName == null ? 0 : screenName.hashCode();
        result = 31 * result + (isRewarded ? 1 : 0);
        // For example, a null name, rewarded true and format f give (31*0+1)*31+f = 31+f.
        return 31 * result + adFormat;
    }
}
