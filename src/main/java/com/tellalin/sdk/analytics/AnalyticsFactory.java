package com.tellalin.sdk.analytics;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.utils.StringUtils;

/**
 * Creates the provider for an analytics type. The SDK bundles no provider: the type is the class
 * name of an AnalyticsProvider with a public no-arg constructor, loaded by reflection like the
 * network adapters.
 */
public class AnalyticsFactory {

    /**
     * Returns null when the type names no loadable provider.
     */
    public static AnalyticsProvider getProvider(String analyticsType) {
        if (!StringUtils.isValidString(analyticsType))
            return null;
        try {
            return (AnalyticsProvider) Class.forName(analyticsType).newInstance();
        } catch (Throwable t) {
            Logger.printStackTrace("Could not create analytics provider " + analyticsType, t);
            return null;
        }
    }
}
