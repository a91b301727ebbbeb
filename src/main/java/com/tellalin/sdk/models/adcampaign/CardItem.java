package com.tellalin.sdk.models.adcampaign;

/**
 * A card made from a VAST card extension or companion ad; an HTML companion may carry its markup
 * inline.
 */
public class CardItem extends Card {

    /**
     * Inline markup set here comes before any cached HTML in getHtml.
     */
    public void setHtml(String html) {
        this.html = html;
    }
}
