package com.tellalin.nexagemraid;

/**
 * Events of an MRAID view passed on to the card that shows it.
 */
public interface CardCallback {

    void onAdLoaded();

    void onAdShown();

    void onAdClicked();

    void onAdClosed();

    /**
     * The creative asks to open an intent: URL; the card decides how.
     */
    void openIntent(String url);
}
