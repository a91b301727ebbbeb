package com.tellalin.sdk;

/**
 * The host's choices for the player controls, used where the server leaves the choice to the
 * host.
 */
public class AdPlayerViewConfig {
    /**
     * Both start true, and this class never changes them.
     */
    private boolean shouldAllowMute = true;
    private boolean shouldCollectFeedback = true;

    public boolean getShouldAllowMute() {
        return shouldAllowMute;
    }

    public boolean getShouldCollectFeedback() {
        return shouldCollectFeedback;
    }
}
