/*
 * Turns a campaign's Moat analytics settings into a partner id and a map of Moat ad ids on the
 * campaign model. Both apply methods act only when the campaign's analytics value is
 * "MOATANALYTICS". They then store the partner id and pass the analytics data string to
 * parseMoatData, whose map is stored only when it holds at least one entry. One apply method reads
 * a raw campaign JSON object, and the other reads values already held by the campaign's VAST
 * parser.
 */
package com.tellalin.sdk.analytics.moat;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.adcampaign.AdCampaignData;
import com.tellalin.sdk.models.adcampaign.AdCampaignModel;
import com.tellalin.sdk.utils.StringUtils;
import com.tellalin.sdk.utils.Validator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helper Class to get MOAT Data from campaign json.
 */

public class MoatDataHelper {

    /**
     * Copies the recognised Moat keys (level1 to level4, slicer1, slicer2, zMoatVASTIDs) from a
     * JSON string into a map, keeping only values that pass StringUtils.isValidString. Unknown keys
     * are dropped. Null or malformed JSON is logged, and the map filled so far is returned.
     */
    public static Map<String, String> parseMoatData(String moatData) {
        Logger.d("Moat Analytics Data " + moatData);

        // The map is created before the try so that a failure partway through still returns the
        // keys copied so far; for example {"level1":"a","foo":"b"} yields a map holding only
        // level1=a.
        Map<String, String> moatAdIds = new HashMap<>();
        try {
            // Null input, or text that is not a JSON object, makes this constructor throw, and the
            // catch below then returns the still empty map.
            JSONObject moatJson = new JSONObject(moatData);

            String level1 = moatJson.optString("level1");
            if (StringUtils.isValidString(level1)) {
                moatAdIds.put("level1", level1);
            }

            String level2 = moatJson.optString("level2");
            if (StringUtils.isValidString(level2)) {
                moatAdIds.put("level2", level2);
            }

            String level3 = moatJson.optString("level3");
            if (StringUtils.isValidString(level3)) {
                moatAdIds.put("level3", level3);
            }

            String level4 = moatJson.optString("level4");
            if (StringUtils.isValidString(level4)) {
                moatAdIds.put("level4", level4);
            }

            String slicer1 = moatJson.optString("slicer1");
            if (StringUtils.isValidString(slicer1)) {
                moatAdIds.put("slicer1", slicer1);
            }

            String slicer2 = moatJson.optString("slicer2");
            if (StringUtils.isValidString(slicer2)) {
                moatAdIds.put("slicer2", slicer2);
            }

            String moatVastIds = moatJson.optString("zMoatVASTIDs");
            if (StringUtils.isValidString(moatVastIds)) {
                moatAdIds.put("zMoatVASTIDs", moatVastIds);
            }
        } catch (Exception e) {
            Logger.printStackTrace("Failed To Parse Moat Data !", e);
        }
        return moatAdIds;
    }

    /**
     * apply from json data fetch
     */
    public static void applyMoatDataFromJson(AdCampaignModel adCampaignData,
                                             JSONObject campaignData) {
        //Analytics Validation

        if ("MOATANALYTICS".equals(campaignData.optString(
                "analytics").trim())) {
            // The partner id is set as soon as the analytics value matches, even when the data
            // below turns out empty or cannot be parsed.
            adCampaignData.setMoatPartnerId(campaignData.optString(
                    "analytics_key").trim());
            String moatDataStr = campaignData.optString("analytics_data").trim();

            if (StringUtils.isValidString(moatDataStr)) {

                Map<String, String> moatDataMap = parseMoatData(moatDataStr);

                // An empty map leaves any ad ids the model already held unchanged.
                if (moatDataMap.size() > 0) {
                    adCampaignData.setMoatAdIds(moatDataMap);
                }
            } else {
                Logger.i("MOAT data is Empty");
            }
        }
    }

    /**
     * apply from ad campaign data
     */
    public static void applyMoatData(AdCampaignData adCampaignData) {
        //Analytics Validation

        if ("MOATANALYTICS".equals(adCampaignData.getVastParser().getAnalytics())) {
            // Reached only when the parser's analytics value equals "MOATANALYTICS" exactly, with
            // no trimming as in the JSON variant; a null value fails the equals test instead of
            // throwing.
            adCampaignData.setMoatPartnerId(adCampaignData.getVastParser().getAnalyticsKey());
            String moatDataStr = adCampaignData.getVastParser().getAnalyticsData();

            if (StringUtils.isValidString(moatDataStr)) {

                Map<String, String> moatDataMap = parseMoatData(moatDataStr);

                if (!moatDataMap.isEmpty()) {

                    // When usable, Moat impression ids from the VAST parser replace any
                    // zMoatVASTIDs taken from the analytics data, but only after that data has
                    // produced at least one key.
                    if (Validator.isUsableString(adCampaignData.getVastParser().getMoatImpressions())) {
                        moatDataMap.put("zMoatVASTIDs", adCampaignData.getVastParser().getMoatImpressions());
                    }

                    adCampaignData.setMoatAdIds(moatDataMap);
                }
            }
        } else {
            Logger.i("MOAT data is Empty");
        }
    }
}
