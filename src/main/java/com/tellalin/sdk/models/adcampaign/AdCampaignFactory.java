package com.tellalin.sdk.models.adcampaign;

/**
 * Each create call returns a new, empty campaign.
 */
public class AdCampaignFactory {

    /**
     * 0 gives an AdCampaignData (VAST video), 1 an AdCampaignVast (VAST with a JS VPAID media
     * file), 2 an AdCampaignModel (ad server JSON); any other value gives null.
     */
    public static AdCampaign create(int campaignType) {
        switch (campaignType) {
            case 0:
                return new AdCampaignData();
            case 1:
                return new AdCampaignVast();
            case 2:
                return new AdCampaignModel();
            default:
                // Callers must handle null for any other code, e.g. 3 or -1.
                return null;
        }
    }
}
