package com.tellalin.sdk.session;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.net.TrackerSender;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The SDK session and the network events reported within it. A session lasts as long as the
 * process; its id is made on first use.
 */
public class SessionManager {

    private static UUID sessionId;

    /**
     * Synchronized so that two threads asking first cannot create two ids.
     */
    public static synchronized UUID getSessionId() {
        if (sessionId == null)
            sessionId = UUID.randomUUID();
        return sessionId;
    }

    /**
     * Reports one occurrence of the event for the network through the network event tracker. The
     * network id must be numeric; otherwise nothing is sent and the failure is only logged.
     */
    public static void trackEvent(Context context, String networkId, NetworkTrackerEvents event) {
        try {
            List<TrackerEvent> events = new ArrayList<TrackerEvent>();
            // parseInt throws for an id that is not numeric or does not fit an int, e.g. "abc";
            // the catch then drops the event.
            events.add(new TrackerEvent(Integer.parseInt(networkId), event.getValue(), 1));
            // The callback is null, so the outcome is not reported anywhere.
            new TrackerSender(context, events, null).execute();
        } catch (Exception e) {
            Logger.printStackTrace("Could not send network event " + event, e);
        }
    }
}
