package com.tellalin.sdk.models.adcampaign;

/**
 * A card from the ad server's JSON. Its type follows from its id, as for VAST cards: "startCard"
 * is the start card (1), "endCard" the end card (2).
 */
public class CardData extends Card {

    @Override
    public void setId(String id) {
        super.setId(id);
        // Case is ignored; any other id leaves the type as it was, 0 if it was never set.
        if ("startCard".equalsIgnoreCase(id)) {
            setType(1);
        } else if ("endCard".equalsIgnoreCase(id)) {
            setType(2);
        }
    }
}
