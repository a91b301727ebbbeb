package com.tellalin.sdk.analytics;

import android.content.Context;

import java.util.Map;

/**
 * An analytics service that SDK events can be sent to.
 */
public interface AnalyticsProvider {

    void init(Context context, AnalyticsDetails analyticsDetails);

    /**
     * Parameters are a flat map of strings, like a network's custom data.
     */
    void sendEvent(String eventType, Map<String, String> customParams);
}
