package com.tellalin.sdk.models.adcampaign;

/**
 * A VAST campaign whose media file is a JS VPAID unit; it is played by the VPAID page
 * (getVPAIDMedia).
 */
public class AdCampaignVast extends AdCampaignData {
    /**
     * Both flags are false until their setters are called.
     */
    private boolean outStreamFlag;
    private boolean moatFlag;

    public void setOutStreamFlag(boolean outStreamFlag) {
        this.outStreamFlag = outStreamFlag;
    }

    public void setMoatFlag(boolean moatFlag) {
        this.moatFlag = moatFlag;
    }
}
