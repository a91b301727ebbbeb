package com.tellalin.sdk.userinterface.card;

import com.tellalin.sdk.models.adcampaign.AdCampaign;
import com.tellalin.sdk.userinterface.card.overlay.AdOverlay;

/**
 * What every card (BaseCard) offers the screen that hosts it.
 */
public interface CardHost {

    /**
     * The campaign whose content the card shows.
     */
    AdCampaign getAdCampaign();

    /**
     * Called by the hosting screen; onResume undoes onPause.
     */
    void onPause();

    void onResume();

    /**
     * The user asks to leave the card (skip or back); the card closes itself.
     */
    void onCloseRequested();

    /**
     * @return the object the MRAID layout registers as the "Android" JavaScript interface, or null
     * when the card has none
     */
    AdOverlay createJsInterface();
}
