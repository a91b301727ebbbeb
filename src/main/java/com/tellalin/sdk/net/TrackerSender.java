package com.tellalin.sdk.net;

import android.content.Context;

import com.tellalin.sdk.TrackerRegistry;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.models.TrackerRequest;
import com.tellalin.sdk.session.TrackerEvent;
import com.tellalin.sdk.utils.RequestTokens;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Sends network events through the server's "network_event_tracker": the events go into its
 * [SDK_NETWORK_EVENT_COUNT] token as a JSON array of {"network_id", "event", "count"}. Every caller
 * passes a null callback, so the answer is not handed on. Subclasses send their own data through
 * another server tracker. Without the tracker the request fails.
 */
public class TrackerSender extends NetworkTask<Void, Void, String> {

    private final List<TrackerEvent> events;
    /**
     * Protected so subclasses can fill their own params from the same tracker.
     */
    protected final TrackerRequest tracker;

    /**
     * The callback is not kept, so no caller hears the outcome.
     */
    public TrackerSender(Context context, List<TrackerEvent> events, Callbacks.WithSuccessAndFailure<String, String> callback) {
        this(context, "network_event_tracker", events);
    }

    protected TrackerSender(Context context, String trackerName, List<TrackerEvent> events) {
        super(context);
        this.events = events;
        // Looked up once, when the task is built. It is null if the registry has no tracker of
        // that name, and every method below checks for that.
        this.tracker = TrackerRegistry.getInstance().getTracker(trackerName);
    }

    @Override
    protected String getUrl() {
        // With no tracker the URL is null.
        return tracker != null ? RequestTokens.fillRequestTokens(context, tracker.getUrl()) : null;
    }

    @Override
    protected RequestMethodType getRequestMethod() {
        return tracker != null ? tracker.getRequestMethod() : RequestMethodType.GET;
    }

    @Override
    protected String getPostData() {
        // events must not be null here; a subclass that passes null has to override this method.
        return tracker != null ? RequestTokens.fillNetworkEventTokens(context, tracker.getParams(), toJson(events)) : "";
    }

    @Override
    protected String handleResponse(String response) {
        return response;
    }

    /**
     * An event that cannot be put into JSON is logged and skipped, and the rest are still sent.
     * Network 5, event 101, count 1 gives [{"network_id":5,"event":101,"count":1}].
     */
    private static JSONArray toJson(List<TrackerEvent> events) {
        JSONArray eventsArray = new JSONArray();
        for (TrackerEvent event : events) {
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("network_id", event.getNetworkId());
                eventJson.put("event", event.getEventValue());
                eventJson.put("count", event.getCount());
                eventsArray.put(eventJson);
            } catch (JSONException e) {
                Logger.printStackTrace("Could not add network event", e);
            }
        }
        return eventsArray;
    }
}
