package com.tellalin.sdk.utils;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaignData;
import com.tellalin.sdk.parser.CampaignParser;

/**
 * Completes a VAST campaign with what its parser holds only as raw text.
 */
public class CampaignUtils {

    /**
     * The Tellalin extension's ExtraActions JSON becomes the campaign's video extra actions, tagged
     * with the offer id, as for a JSON campaign's "extra_actions". Without usable JSON the campaign
     * keeps no extra actions; unparseable JSON is only logged.
     */
    public static void setupCampaign(AdCampaignData adCampaignData) {
        // Set only for VAST campaigns. The text is empty when the Tellalin extension has no
        // ExtraActions element.
        String actionsJSON = adCampaignData.getVastParser().getExtraActions();
        if (StringUtils.isValidString(actionsJSON)) {
            try {
                // The setter is reached only when parsing succeeds, so on failure the campaign
                // keeps whatever extra actions it already had.
                adCampaignData.setVideoExtraActions(CampaignParser.parseExtraActions(adCampaignData.getOfferId(), actionsJSON.trim()));
            } catch (Exception e) {
                Logger.printStackTrace("Failed To Parse Actions !", e);
            }
        }
    }
}
