package com.tellalin.sdk.userinterface.card;

/**
 * Told by a card about what happens to it; the fragments that host the cards implement it.
 */
public interface AdActionListener {

    /**
     * What a card click leads to; see BaseCard.handleClick.
     */
    enum Action {
        ACTION_ADD_CALENDAR,
        ACTION_DIAL,
        ACTION_SMS,
        ACTION_MAIL_TO,
        ACTION_INTENT,
        ACTION_WHATSAPP,
        ACTION_SHARE,
        ACTION_VIEW
    }

    enum AdType {
        AD_TYPE_START_CARD,
        AD_TYPE_END_CARD,
        AD_TYPE_TELLALIN
    }

    /**
     * Each call comes from the card that shows the ad; the hosting fragment acts on it.
     */
    void onAdDisplayed();

    /**
     * The card decides whether the close should vibrate and passes that on.
     */
    void onAdClosed(boolean shouldVibrate);

    void onRewardEarned();

    void onAdClicked();

    void onAdPaused();

    void onAdResumed();
}
