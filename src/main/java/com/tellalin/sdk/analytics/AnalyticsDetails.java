package com.tellalin.sdk.analytics;

/**
 * The host's analytics setup; the selected type names the AnalyticsProvider class to use.
 */
public class AnalyticsDetails {

    /**
     * It must be a fully qualified class name, as Class.forName requires.
     */
    private String selectedAnalyticsType;

    public String getSelectedAnalyticsType() {
        return selectedAnalyticsType;
    }
}
