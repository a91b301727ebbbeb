package com.tellalin.sdk;

/**
 * The user's GDPR state as the host gives it; personal data is held back while GDPR applies and
 * no consent is given.
 */
public class DataAccessConsent {
    /**
     * Both default to false, so nothing is restricted until the host says GDPR applies.
     */
    private boolean gdprApplicable = false;
    private boolean gdprConsentAvailable = false;

    public boolean isGDPRApplicable() {
        return gdprApplicable;
    }

    public boolean isGDPRConsentAvailable() {
        return gdprConsentAvailable;
    }

    /**
     * True only when GDPR applies and no consent is given.
     */
    public boolean isGDPRRestricted() {
        return gdprApplicable && !gdprConsentAvailable;
    }
}
