package com.tellalin.sdk;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.TrackerRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the server trackers from the mediation answer by name ("submit_feedback",
 * "network_event_tracker", ...), so the tasks that send them find their url and parameters. A
 * later answer replaces a tracker of the same name.
 */
public class TrackerRegistry {

    /**
     * Created when the class loads; every caller shares this one registry.
     */
    private static final TrackerRegistry instance = new TrackerRegistry();

    /**
     * A ConcurrentHashMap takes no null name or tracker, and put replaces an earlier tracker of
     * the same name.
     */
    private final Map<String, TrackerRequest> trackers = new ConcurrentHashMap<String, TrackerRequest>();

    public static TrackerRegistry getInstance() {
        return instance;
    }

    /**
     * trackerRequest must not be null, since its url is logged before it is stored.
     */
    public void register(String name, TrackerRequest trackerRequest) {
        Logger.logTracker("Registered tracker " + name + " : " + trackerRequest.getUrl());
        trackers.put(name, trackerRequest);
    }

    /**
     * Null when the mediation answer held no usable tracker of that name.
     */
    public TrackerRequest getTracker(String name) {
        return trackers.get(name);
    }
}
