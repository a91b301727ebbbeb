package com.tellalin.sdk.analytics;

/**
 * Creates the provider for an analytics type. The SDK bundles no provider: the type is the class
 * name of an AnalyticsProvider with a public no-arg constructor, loaded by reflection like the
 * network adapters.
 */
public class AnalyticsFactory {

    /**
     * Throws when the type names no loadable provider; the caller logs it and sends nothing.
     */
    public static AnalyticsProvider getProvider(String analyticsType) throws Exception {
        // A loaded class that does not implement AnalyticsProvider fails the cast with a
        // ClassCastException.
        return (AnalyticsProvider) Class.forName(analyticsType).newInstance();
    }
}
