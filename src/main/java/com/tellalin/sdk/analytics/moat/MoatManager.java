/*
 * Holds one process-wide MoatTracker and rebuilds it for the campaign passed to initMoatTracker
 * when needed; getMoatTracker returns null until initMoatTracker has run.
 */
package com.tellalin.sdk.analytics.moat;

import android.content.Context;

import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

/**
 * Moat Manager Class
 */

public class MoatManager {
    private static MoatManager instance;
    private MoatTracker moatTracker;
    private AdCampaign adCampaign;

    private MoatManager() {
    }

    public static MoatManager getInstance() {
        synchronized (MoatManager.class) {

            if (instance == null) {
                instance = new MoatManager();
            }
            return instance;
        }
    }

    /**
     * A tracker that initialized Moat is kept and reused for later campaigns; only a missing or
     * disabled tracker is rebuilt with the current campaign.
     */
    private void ensureMoatTracker() {
        if (moatTracker == null) {
            moatTracker = new MoatTracker(adCampaign);
        } else if (!moatTracker.moatEnabled) {
            moatTracker = new MoatTracker(adCampaign);
        }
    }

    public void initMoatTracker(Context applicationContext, AdCampaign adCampaign,
                                AdNetworkInfo networkInfo) {

        this.adCampaign = adCampaign;
        ensureMoatTracker();
    }

    public MoatTracker getMoatTracker() {
        return moatTracker;
    }
}
