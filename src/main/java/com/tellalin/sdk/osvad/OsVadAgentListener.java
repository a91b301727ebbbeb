package com.tellalin.sdk.osvad;

/**
 * Hears what the OsVadAgent's page script reports about the ad slot. The calls come from the
 * WebView's JavaScript bridge thread, not the UI thread.
 */
public interface OsVadAgentListener {

    /**
     * The script runs in the page and has found the slot.
     */
    void onScriptReady();

    /**
     * The slot's bounds changed, in page (CSS) pixels from the top-left of the document; multiplied
     * by scale they give WebView pixels.
     */
    void onWebViewResized(int x, int y, int width, int height, float scale);

    /**
     * Whether any part of the slot lies in the page's viewport.
     */
    void onVisibilityChanged(boolean isVisible);
}
